/*
 * Turns Lua-like source into a token list by repeated next() calls, with pos and line as the only
 * mutable state shared by every helper. After whitespace and comments are skipped, next() picks
 * names and keywords first, then numbers, then quoted and long-bracket strings, then operators.
 * Operators are matched longest-first, and an operator followed by '=' becomes a COMPOUND token
 * carrying the base operator. Every scan error throws LuaSyntaxError with a line number, so
 * tokenize() either returns the whole list or fails.
 */
package com.bririria.kiko.lua

/** Single-pass Lua lexer; each token carries the line it starts on. */
class Lexer(private val src: String) {
    /**
     * Index of the next unread character; every helper reads from it and advances it.
     */
    private var pos = 0
    /**
     * 1-based; it increases only when a '\n' is consumed, whether in whitespace, long strings,
     * backslash-newline or \z escapes.
     */
    private var line = 1

    /**
     * Loops next() until EOF, so the list always ends with exactly one EOF token; the capacity is
     * only an initial size guess.
     */
    fun tokenize(): List<Token> {
        val out = ArrayList<Token>(src.length / 3)
        while (true) {
            val t = next()
            out.add(t)
            if (t.type == T.EOF) return out
        }
    }

    /**
     * Returns NUL past the end, so lookahead comparisons simply fail instead of throwing.
     */
    private fun peekChar(offset: Int = 0): Char = if (pos + offset < src.length) src[pos + offset] else 0.toChar()

    private fun atEnd() = pos >= src.length

    private fun next(): Token {
        skipWhitespaceAndComments()
        if (atEnd()) return Token(T.EOF, line)
        val c = src[pos]
        // Captured before scanning, so a token spanning several lines reports the line it opened
        // on.
        val startLine = line

        if (isNameStart(c)) {
            val start = pos
            while (!atEnd() && isNamePart(src[pos])) pos++
            val word = src.substring(start, pos)
            // The lookup matches the exact word case-sensitively, so "End" stays a NAME.
            val keyword = KEYWORDS[word]
            return if (keyword != null) Token(keyword, startLine, word) else Token(T.NAME, startLine, word)
        }
        // A dot followed by a digit starts a number, as in ".5"; other dots fall through to the
        // symbol table.
        if (c in '0'..'9' || (c == '.' && peekChar(1) in '0'..'9')) return number()

        when (c) {
            '"', '\'' -> return Token(T.STRING, startLine, quoted(c))
            '[' -> if (peekChar(1) == '[' || peekChar(1) == '=') {
                // For "[=x" this returns -1 without advancing, so '[' becomes LBRACKET and the '='
                // is lexed next as ASSIGN.
                val level = longBracketLevel()
                if (level >= 0) return Token(T.STRING, startLine, longString(level))
            }
        }
        // Every symbol branch below runs with pos already past c, so peekChar() sees the following
        // character.
        pos++
        val sym = when (c) {
            '+' -> if (peekChar() == '=') nextCompound(startLine, T.PLUS) else Token(T.PLUS, startLine)
            '-' -> if (peekChar() == '=') nextCompound(startLine, T.MINUS) else Token(T.MINUS, startLine)
            '*' -> if (peekChar() == '=') nextCompound(startLine, T.STAR) else Token(T.STAR, startLine)
            '%' -> if (peekChar() == '=') nextCompound(startLine, T.PERCENT) else Token(T.PERCENT, startLine)
            '/' -> if (peekChar() == '=') nextCompound(startLine, T.SLASH) else Token(T.SLASH, startLine)
            '\\' -> if (peekChar() == '=') nextCompound(startLine, T.BACKSLASH) else Token(T.BACKSLASH, startLine)
            '&' -> if (peekChar() == '=') nextCompound(startLine, T.AMP) else Token(T.AMP, startLine)
            '|' -> if (peekChar() == '=') nextCompound(startLine, T.PIPE) else Token(T.PIPE, startLine)
            '^' -> when {
                // For "^^=", pos++ skips the second '^' and nextCompound skips '=', giving
                // COMPOUND with op XOR; "^^" is XOR, "^=" is a compound CARET, and a lone '^' is
                // CARET.
                peekChar() == '^' && peekChar(1) == '=' -> {
                    pos++
                    nextCompound(startLine, T.XOR)
                }
                peekChar() == '^' -> {
                    pos++
                    Token(T.XOR, startLine)
                }
                peekChar() == '=' -> nextCompound(startLine, T.CARET)
                else -> Token(T.CARET, startLine)
            }
            '#' -> Token(T.HASH, startLine)
            '?' -> Token(T.QUESTION, startLine)
            '$' -> Token(T.DOLLAR, startLine)
            '@' -> Token(T.AT, startLine)
            '.' -> when {
                // Three dots are checked first so "..." is not split into CONCAT and DOT; "..=" is
                // a compound CONCAT.
                peekChar() == '.' && peekChar(1) == '.' -> {
                    pos += 2
                    Token(T.DOTS, startLine)
                }
                peekChar() == '.' && peekChar(1) == '=' -> {
                    pos++
                    nextCompound(startLine, T.CONCAT)
                }
                peekChar() == '.' -> {
                    pos++
                    Token(T.CONCAT, startLine)
                }

                else -> Token(T.DOT, startLine)
            }
            ':' -> if (peekChar() == ':') {
                pos++
                Token(T.DBCOLON, startLine)
            } else Token(T.COLON, startLine)
            '=' -> if (peekChar() == '=') {
                pos++
                Token(T.EQ, startLine)
            } else Token(T.ASSIGN, startLine)
            '~' -> if (peekChar() == '=') {
                pos++
                Token(T.NE, startLine)
            } else Token(T.TILDE, startLine)
            '<' -> {
                less(startLine)
            }
            '>' -> {
                greater(startLine)
            }
            '(' -> Token(T.LPAREN, startLine)
            ')' -> Token(T.RPAREN, startLine)
            '{' -> Token(T.LBRACE, startLine)
            '}' -> Token(T.RBRACE, startLine)
            '[' -> Token(T.LBRACKET, startLine)
            ']' -> Token(T.RBRACKET, startLine)
            ';' -> Token(T.SEMI, startLine)
            ',' -> Token(T.COMMA, startLine)
            '!' -> if (peekChar() == '=') {
                // '!' is only valid as "!=", which yields the same NE token as "~=".
                pos++
                Token(T.NE, startLine)
            } else throw LuaSyntaxError("unexpected symbol near '!'", startLine)
            else -> throw LuaSyntaxError("unexpected symbol near '$c'", startLine)
        }
        return sym
    }

    /**
     * Longest match first: "<<>" is ROTL, "<<" is SHL, then "<=" and "<"; only ROTL and SHL may
     * take a trailing '=', so "<<>=" gives COMPOUND with op ROTL.
     */
    private fun less(line: Int): Token = if (peekChar() == '<' && peekChar(1) == '>')
        lessTake(line, 2, T.ROTL)
    else if (peekChar() == '<') lessTake(line, 1, T.SHL)
    else if (peekChar() == '=') {
        pos++
        Token(T.LE, line)
    } else Token(T.LT, line)

    /**
     * ">>>" is LSHR and ">><" is ROTR, and both are tested before ">>" (SHR); each may take a
     * trailing '=' to become COMPOUND.
     */
    private fun greater(line: Int): Token = if (peekChar() == '>' && peekChar(1) == '>')
        greaterTake(line, 2, T.LSHR)
    else if (peekChar() == '>' && peekChar(1) == '<') greaterTake(line, 2, T.ROTR)
    else if (peekChar() == '>') greaterTake(line, 1, T.SHR)
    else if (peekChar() == '=') {
        pos++
        Token(T.GE, line)
    } else Token(T.GT, line)

    /**
     * Stops at the first character that can start a token; both "--" and "//" begin comments.
     */
    private fun skipWhitespaceAndComments() {
        while (!atEnd()) {
            when (src[pos]) {
                '\n' -> {
                    line++; pos++
                }
                ' ', '\t', '\r' -> pos++
                '-' -> if (peekChar(1) == '-') {
                    pos += 2
                    // "--[==[ ... ]==]" is a long comment, while "--[x" has no valid opener and is
                    // treated as a line comment.
                    if (peekChar() == '[') {
                        val level = longBracketLevel()
                        if (level >= 0) {
                            longString(level) // discarded
                            // Continuing rather than skipping the line lets code after the closing
                            // bracket on the same line be lexed.
                            continue
                        }
                    }
                    // skipLine stops on the '\n' without consuming it, so the next loop pass
                    // counts the line.
                    skipLine()
                } else return

                '/' -> if (peekChar(1) == '/') {
                    // A single '/' returns here, so next() lexes it as SLASH or a compound.
                    skipLine()
                } else return
                else -> return
            }
        }
    }

    private fun skipLine() {
        // Leaves pos on the newline or at the end.
        while (!atEnd() && src[pos] != '\n') pos++
    }

    /**
     * Recognize `[=*[`. Returns the level and leaves pos after the opening bracket, or -1
     * without advancing when this is not a long-bracket opener.
     */
    private fun longBracketLevel(): Int {
        // Starts just after '['; for "[==[" it counts level 2 and leaves pos after the second '['.
        var i = pos + 1
        var level = 0
        while (i < src.length && src[i] == '=') { level++; i++ }
        if (i < src.length && src[i] == '[') { pos = i + 1; return level }
        return -1
    }

    /** Reads a long string/comment body; a newline immediately after the opener is skipped. */
    private fun longString(level: Int): String {
        // A '\r' then '\n' right after the opener is skipped as a pair, so "[[\nabc]]" yields
        // "abc".
        if (peekChar() == '\r') pos++
        if (peekChar() == '\n') {
            pos++
            line++
        }
        val sb = StringBuilder()
        // Taken after the leading newline is skipped, so an unfinished-string error reports the
        // line where the body starts.
        val startLine = line
        while (true) {
            if (atEnd()) throw LuaSyntaxError("unfinished long string", startLine)
            val c = src[pos]
            // A closing bracket only if level '=' signs match -- otherwise they're body bytes.
            if (c == ']') {
                var i = pos + 1
                var l = 0
                while (i < src.length && src[i] == '=') { l++; i++ }
                // With level 1, "]]" does not close but "]=]" does; a non-matching ']' is appended
                // and scanning resumes at the next character, so any '=' after it also lands in
                // the body.
                if (l == level && i < src.length && src[i] == ']') {
                    pos = i + 1
                    return sb.toString()
                }
            }
            if (c == '\n') line++
            sb.append(c)
            pos++
        }
    }

    private fun quoted(quote: Char): String {
        val startLine = line
        // pos is on the opening quote; the other quote character is an ordinary body character.
        pos++ // opening quote
        val sb = StringBuilder()
        while (true) {
            // A raw newline ends the string with an error; only backslash-newline continues it.
            if (atEnd() || src[pos] == '\n') throw LuaSyntaxError("unfinished string", startLine)
            val c = src[pos]
            if (c == quote) {
                pos++
                return sb.toString()
            }
            if (c != '\\') {
                sb.append(c)
                pos++
                continue
            }
            pos++ // backslash
            val e = peekChar()
            when (e) {
                'n' -> {
                    sb.append('\n')
                    pos++
                }
                't' -> {
                    sb.append('\t')
                    pos++
                }
                'r' -> {
                    sb.append('\r')
                    pos++
                }
                'a' -> {
                    sb.append('\u0007')
                    pos++
                }
                'b' -> {
                    sb.append('\b')
                    pos++
                }
                'f' -> {
                    sb.append('\u000C')
                    pos++
                }
                'v' -> {
                    sb.append('\u000B')
                    pos++
                }
                // Non-standard escapes mapping to the control characters \u0001..\u0006.
                '*' -> {
                    sb.append('\u0001')
                    pos++
                }
                '#' -> {
                    sb.append('\u0002')
                    pos++
                }
                '-' -> {
                    sb.append('\u0003')
                    pos++
                }
                '|' -> {
                    sb.append('\u0004')
                    pos++
                }
                '+' -> {
                    sb.append('\u0005')
                    pos++
                }
                '^' -> {
                    sb.append('\u0006')
                    pos++
                }
                '\n' -> {
                    line++
                    sb.append('\n')
                    pos++
                }
                'x' -> {
                    pos++
                    val hi = hexDigit(peekChar())
                    // Exactly two hex digits are required: "\x4A" gives hi 4 and lo 10, so 4*16+10
                    // = 74.
                    val lo = hexDigit(peekChar(1))
                    if (hi < 0 || lo < 0) throw LuaSyntaxError("hexadecimal digit expected", line)
                    pos += 2
                    sb.append((hi * 16 + lo).toChar())
                }
                'z' -> {
                    // \z drops all following spaces, tabs and line breaks, while still counting
                    // each newline.
                    pos++
                    while (!atEnd() && (src[pos] == ' ' || src[pos] == '\t' || src[pos] == '\r' || src[pos] == '\n')) {
                        if (src[pos] == '\n') line++
                        pos++
                    }
                }
                in '0'..'9' -> {
                    // Reads up to three digits greedily: "\65" gives 65, and "\1234" gives 123
                    // followed by a literal '4'; values above 255 throw.
                    var v = e - '0'
                    pos++
                    repeat(2) {
                        if (peekChar() in '0'..'9') { v = v * 10 + (peekChar() - '0'); pos++ }
                    }
                    if (v > 255) throw LuaSyntaxError("decimal escape too large", line)
                    sb.append(v.toChar())
                }
                else -> {
                    // Any other escaped character is kept as is, so "\\", "\"" and "\q" give the
                    // backslash, the quote and q.
                    sb.append(e)
                    pos++
                }
            }
        }
    }

    /**
     * Only collects the candidate text here; whether it is a valid number is decided by Fix.parse.
     */
    private fun number(): Token {
        val start = pos
        val startLine = line
        val c = src[pos]
        // A "0x"/"0X" prefix selects radix 16 and "0b"/"0B" selects radix 2; hexDigit is reused
        // for both, with the digit checked against the radix.
        if (c == '0' && (peekChar(1) == 'x' || peekChar(1) == 'X' || peekChar(1) == 'b' || peekChar(1) == 'B')) {
            val hex = peekChar(1) == 'x' || peekChar(1) == 'X'
            val radix = if (hex) 16 else 2
            pos += 2
            while (!atEnd()) {
                val cc = src[pos]
                val d = hexDigit(cc)
                // A '.' is accepted unless another '.' follows, so "0x10..s" stops before the
                // concat operator.
                if ((d in 0 until radix || cc == '.') &&
                    !(cc == '.' && peekChar(1) == '.')
                ) {
                    pos++
                } else {
                    break
                }
            }
        } else {
            // Decimal scanning takes digits and single dots only: "3..x" yields "3", and letters
            // end the scan.
            while (!atEnd()) {
                val cc = src[pos]
                when {
                    cc in '0'..'9' -> pos++
                    cc == '.' && peekChar(1) != '.' -> pos++
                    else -> break
                }
            }
        }
        val text = src.substring(start, pos)
        // Failure to parse reports the exact scanned text and the start line.
        val value = Fix.parse(text) ?: throw LuaSyntaxError("malformed number near '$text'", startLine)
        return Token(T.NUMBER, startLine, text, value)
    }

    private fun nextCompound(startLine: Int, op: T): Token {
        // Expects pos on the '='; the token carries the base operator in op and no text.
        pos++ // consume '='
        return Token(T.COMPOUND, startLine, op = op)
    }

    private fun lessTake(line: Int, n: Int, type: T): Token {
        // Called with pos just past the first '<'; it skips the n remaining operator characters,
        // then an optional '='.
        pos += n

        return if (peekChar() == '=') {
            pos++
            Token(T.COMPOUND, line, op = type)
        } else {
            Token(type, line)
        }
    }

    private fun greaterTake(line: Int, n: Int, type: T): Token {
        // Same scheme as lessTake for operators that start with '>'.
        pos += n

        return if (peekChar() == '=') {
            pos++
            Token(T.COMPOUND, line, op = type)
        } else {
            Token(type, line)
        }
    }

    companion object {
        /**
         * Reserved words; any other identifier becomes a NAME token.
         */
        private val KEYWORDS = mapOf(
            "and" to T.AND,
            "break" to T.BREAK,
            "do" to T.DO,
            "else" to T.ELSE,
            "elseif" to T.ELSEIF,
            "end" to T.END,
            "false" to T.FALSE,
            "for" to T.FOR,
            "function" to T.FUNCTION,
            "goto" to T.GOTO,
            "if" to T.IF,
            "in" to T.IN,
            "local" to T.LOCAL,
            "nil" to T.NIL,
            "not" to T.NOT,
            "or" to T.OR,
            "repeat" to T.REPEAT,
            "return" to T.RETURN,
            "then" to T.THEN,
            "true" to T.TRUE,
            "until" to T.UNTIL,
            "while" to T.WHILE,
        )

        /**
         * Character codes 0x80..0xFF count as letters, so byte-style non-ASCII names lex as NAME,
         * while characters above 0xFF throw as unexpected symbols.
         */
        fun isNameStart(c: Char): Boolean = c in 'a'..'z' || c in 'A'..'Z' || c == '_' || c.code in 0x80..0xFF

        fun isNamePart(c: Char): Boolean = isNameStart(c) || c in '0'..'9'

        /**
         * Returns -1 for anything that is not a hex digit, which callers treat as the end of the
         * digits or an error.
         */
        fun hexDigit(c: Char): Int = when (c) {
            in '0'..'9' -> c - '0'
            in 'a'..'f' -> c - 'a' + 10
            in 'A'..'F' -> c - 'A' + 10
            else -> -1
        }
    }
}
