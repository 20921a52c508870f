/*
 * Turns Lua source into a FunctionProto in a single left-to-right pass over a token list that is
 * built up front. Statements are chosen by their first token. Expressions climb precedence using
 * the left/right pairs in BINARY_PRIORITY. Names resolve against the current FuncState, which
 * functionBody swaps for a child and then restores. Block scopes are closed by recording the
 * active-local count and freeSlot on entry and truncating back to them on exit. One nesting
 * counter, shared by blocks and subexpressions, caps recursion at 200 levels. The grammar also
 * accepts `do` for `then`, a one-line if/while form without the keyword, compound assignment, and
 * `?` as a call to print.
 */
package com.bririria.kiko.lua

import kotlin.math.min

/**
 * Recursive-descent parser that turns Lua source into a [FunctionProto]. Expressions use
 * precedence climbing; parsing is single pass with a [FuncState] per open function for scope,
 * slot and upvalue resolution.
 */
class Parser(source: String, private val chunkName: String) {
    /**
     * The whole token list exists before parsing starts, so lookahead in peekAt and isShortForm
     * can index ahead freely.
     */
    private val tokens = Lexer(source).tokenize()
    /**
     * Index of the current token. next() never moves it past the last index, so peek needs no
     * bounds check.
     */
    private var position = 0
    /**
     * The innermost open function. Locals, upvalues and the vararg flag are looked up here.
     */
    private var funcState: FuncState = FuncState(null, chunkName)
    /**
     * Incremented on entry to blockNoScope and subExpr and decremented in their finally blocks, so
     * it always equals the current combined depth.
     */
    private var nesting = 0

    private val peek: Token get() = tokens[position]

    /**
     * Clamped to the last token, so lookahead near the end returns that token instead of throwing.
     */
    private fun peekAt(offset: Int): Token = tokens[min(position + offset, tokens.size - 1)]

    /**
     * Returns the current token and advances, except at the last index, where repeated calls keep
     * returning the same token.
     */
    private fun next(): Token = tokens[position].also { if (position < tokens.size - 1) position++ }

    private fun check(type: T): Boolean = peek.type == type

    /**
     * Consumes the token only on a match. The Boolean result lets callers branch on optional
     * tokens such as commas and semicolons.
     */
    private fun accept(type: T): Boolean = if (peek.type == type) {
        next()
        true
    } else {
        false
    }

    private fun expect(type: T, what: String): Token {
        if (peek.type != type) throw error("'$what' expected near '${describe(peek)}'")
        return next()
    }

    private fun expectName(): String = expect(T.NAME, "<name>").text

    /**
     * The line comes from the token at peek, which is the token after the problem when a token has
     * already been consumed.
     */
    private fun error(message: String): LuaSyntaxError = LuaSyntaxError(message, peek.line)

    /**
     * String tokens are reported as the word "string" rather than their contents. Tokens with
     * empty text fall back to the lowercased type name.
     */
    private fun describe(t: Token): String = when (t.type) {
        T.EOF -> "<eof>"
        T.STRING -> "string"
        T.NUMBER, T.NAME -> t.text
        else -> t.text.ifEmpty { t.type.name.lowercase() }
    }

    /** Parses a whole chunk: the implicit vararg main function. */
    fun parseChunk(): FunctionProto {
        // The main chunk is always vararg, so `...` at top level passes the check in simpleExpr.
        funcState.isVararg = true
        // Calls blockNoScope rather than block, so top-level locals stay active when finish runs.
        // A limit of -1 means no line limit.
        val body = blockNoScope(-1)
        if (!check(T.EOF)) throw error("'<eof>' expected near '${describe(peek)}'")
        return funcState.finish(body, 0)
    }

    private fun block(lineLimit: Int = -1): Block {
        // Saves the number of active locals and the first free slot, so leaveScope can drop this
        // block's locals and hand their slots back.
        val mark = funcState.actives.size
        val slotMark = funcState.freeSlot
        val b = blockNoScope(lineLimit)
        leaveScope(mark, slotMark)
        return b
    }

    private fun leaveScope(mark: Int, slotMark: Int) {
        // Pops from the end, because locals declared in this block are always the most recent
        // entries.
        while (funcState.actives.size > mark) funcState.actives.removeAt(funcState.actives.size - 1)
        funcState.freeSlot = slotMark
    }

    private fun blockFollow(lineLimit: Int): Boolean = when (peek.type) {
        T.EOF, T.ELSE, T.ELSEIF, T.END, T.UNTIL -> true
        else -> lineLimit >= 0 && peek.line != lineLimit
    }

    private fun blockNoScope(lineLimit: Int): Block {
        if (++nesting > MAX_NESTING) throw error("too many nested levels")
        try {
            return blockStatements(lineLimit)
        } finally {
            nesting--
        }
    }

    private fun blockStatements(lineLimit: Int): Block {
        val stats = ArrayList<Stat>()
        while (!blockFollow(lineLimit)) {
            // `return` must close its block. The loop stops so the caller can check for the
            // terminator.
            if (check(T.RETURN)) {
                stats += returnStat(lineLimit)
                break
            }
            // statement() yields null for a bare `;`, which adds no node.
            statement()?.let(stats::add)
        }
        return Block(stats.toTypedArray())
    }

    private fun statement(): Stat? {
        // Captured before dispatch, so each node carries the line of its first token.
        val line = peek.line
        return when (peek.type) {
            T.SEMI -> {
                next()
                null
            }
            T.IF -> ifStat()
            T.WHILE -> whileStat()
            T.DO -> {
                next()
                val b = block()
                expect(T.END, "end")
                DoStat(line, b)
            }
            T.FOR -> forStat()
            T.REPEAT -> repeatStat()
            T.FUNCTION -> functionStat()
            T.LOCAL -> {
                next()
                if (accept(T.FUNCTION)) localFunction(line) else localStat(line)
            }
            T.DBCOLON -> {
                next()
                val name = expectName()
                expect(T.DBCOLON, "::")
                LabelStat(line, name)
            }
            T.BREAK -> {
                next()
                BreakStat(line)
            }
            T.GOTO -> {
                next()
                GotoStat(line, expectName())
            }
            T.QUESTION -> {
                next()
                // Arguments are read only if the next token is on the same line and does not end a
                // block. A lone `?` becomes print() with no arguments, and `? a, b` becomes
                // print(a, b).
                val args = if (peek.line == line && !blockFollow(line)) exprList() else emptyArray()
                // Builds GlobalExpr directly instead of going through singleVar, so a local named
                // print or a visible _ENV is bypassed.
                CallStat(line, CallExpr(GlobalExpr("print"), args))
            }
            else -> exprStat()
        }
    }

    private fun returnStat(lineLimit: Int): Stat {
        val line = next().line
        // The value list is empty when the block ends here, when `;` follows, or when a short-form
        // body's next token is on another line.
        val values = if (blockFollow(lineLimit) ||
            check(T.SEMI) ||
            (lineLimit >= 0 && peek.line != line)
        ) {
            emptyArray()
        } else {
            exprList()
        }
        accept(T.SEMI)
        return ReturnStat(line, values)
    }

    /**
     * True when [keyword] may be omitted: the condition is one parenthesized group whose closing
     * ')' is followed on the same line by a token that neither is [keyword] or `do` nor continues
     * the expression. The body then runs to the end of that line.
     */
    private fun isShortForm(keyword: T): Boolean {
        if (!check(T.LPAREN)) return false
        // Scans ahead without moving position, counting parenthesis depth from the opening '('.
        var depth = 0
        var i = position
        // For `if (a) b = 1`, the token after ')' is the name b on the same line and cannot
        // continue an expression, so the short form applies. For `if (a) + 1 > 2 then`, PLUS
        // continues the expression, so the general form applies.
        while (true) {
            val t = tokens[i]
            when (t.type) {
                T.LPAREN -> depth++

                T.RPAREN -> {
                    // Depth returns to zero only at the ')' that matches the first '('. Inner
                    // groups such as `((a) or b)` do not end the scan.
                    depth--
                    if (depth == 0) {
                        val close = tokens[i]
                        // Clamped so that a ')' at the last index reads itself as the following
                        // token.
                        val after = tokens[min(i + 1, tokens.size - 1)]

                        // keyword (or do, which also closes an if condition) present, line break or
                        // end of input after the group
                        if (after.type == keyword || after.type == T.DO || after.line != close.line || after.type == T.EOF) return false

                        // group followed by an operator or suffix: general expression form
                        return after.type !in CONTINUES_EXPRESSION
                    }
                }
                // An unbalanced group means no short form. expr() then reports the missing ')'.
                T.EOF -> return false

                else -> {}
            }
            i++
        }
    }

    private fun ifStat(): Stat {
        val line = next().line
        if (isShortForm(T.THEN)) {
            // Because the token after ')' cannot continue an expression, expr() stops exactly at
            // the closing parenthesis.
            val cond = expr()
            // The line of the closing ')' bounds the body and the optional else. No `end` is
            // expected.
            val limit = tokens[position - 1].line
            val body = block(limit)
            // else is honoured only on the same line. elseif has no short form.
            val elseBlock = if (check(T.ELSE) && peek.line == limit) {
                next()
                block(limit)
            } else {
                null
            }
            return IfStat(line, arrayOf(cond), arrayOf(body), elseBlock)
        }
        val conds = ArrayList<Expr>()
        val blocks = ArrayList<Block>()
        conds += expr()
        // expectThen lets `do` stand in for `then` after every if and elseif condition.
        expectThen()
        blocks += block()
        var elseBlock: Block? = null
        while (accept(T.ELSEIF)) {
            conds += expr()
            expectThen()
            blocks += block()
        }
        if (accept(T.ELSE)) {
            elseBlock = block()
            expect(T.END, "end")
        } else {
            expect(T.END, "end")
        }
        return IfStat(line, conds.toTypedArray(), blocks.toTypedArray(), elseBlock)
    }

    private fun expectThen() {
        if (!accept(T.DO)) expect(T.THEN, "then")
    }

    private fun whileStat(): Stat {
        val line = next().line
        if (isShortForm(T.DO)) {
            val cond = expr()
            // Same one-line rule as the short if: the body runs until a token appears on a
            // different line.
            return WhileStat(line, cond, block(tokens[position - 1].line))
        }
        val cond = expr()
        expect(T.DO, "do")
        val body = block()
        expect(T.END, "end")
        return WhileStat(line, cond, body)
    }

    private fun repeatStat(): Stat {
        val line = next().line
        // Scope is closed by hand after the until condition, so locals declared in the body stay
        // visible to that condition.
        val mark = funcState.actives.size
        val slotMark = funcState.freeSlot
        val body = blockNoScope(-1)
        expect(T.UNTIL, "until")
        val cond = expr()
        leaveScope(mark, slotMark)
        return RepeatStat(line, body, cond)
    }

    private fun forStat(): Stat {
        val line = next().line
        val first = expectName()
        // Marks are taken before the loop variables are declared, so leaveScope removes them along
        // with the body's locals.
        val mark = funcState.actives.size
        val slotMark = funcState.freeSlot
        if (accept(T.ASSIGN)) {
            // Numeric for: `for v = start, limit [, step] do block end'
            val start = expr()
            expect(T.COMMA, ",")
            val limit = expr()
            val step = if (accept(T.COMMA)) expr() else null
            expect(T.DO, "do")
            // Declaring after start, limit and step means `for i = i, 10` reads the outer i in its
            // bounds.
            val v = funcState.declare(first) // declared after bounds eval
            val body = block()
            expect(T.END, "end")
            leaveScope(mark, slotMark)
            return NumForStat(line, v, start, limit, step, body)
        }
        // Generic for: `for names in explist do block end'
        val names = arrayListOf(first)
        while (accept(T.COMMA)) names += expectName()
        expect(T.IN, "in")
        val exprs = exprList()
        expect(T.DO, "do")
        // The iterator expressions are parsed before the loop names exist, so they cannot see
        // those names.
        val vars = names.map { funcState.declare(it) }.toTypedArray()
        val body = block()
        expect(T.END, "end")
        leaveScope(mark, slotMark)
        return GenForStat(line, vars, exprs, body)
    }

    private fun functionStat(): Stat {
        val line = next().line
        var name = expectName()
        // Only the first segment resolves as a variable. Later segments become constant-key
        // indexes, so `function a.b:c()` targets a.b.c and gets a self parameter.
        var target: Expr = singleVar(name)
        var isMethod = false
        while (check(T.DOT) || check(T.COLON)) {
            isMethod = next().type == T.COLON
            name = expectName()
            target = IndexExpr(target, ConstExpr(name))
            // A colon segment must come last. Any following `.name` is left for functionBody to
            // reject when it expects '('.
            if (isMethod) break
        }
        // Only the last segment is passed as the function's name.
        val fn = functionBody(isMethod, name, line)
        return AssignStat(line, arrayOf(target), arrayOf(fn))
    }

    private fun localFunction(line: Int): Stat {
        val name = expectName()
        // Declared before the body so the body can refer to the function itself.
        val v = funcState.declare(name) // in scope within its own body (recursion)
        return LocalFunctionStat(line, v, functionBody(false, name, line))
    }

    private fun localStat(line: Int): Stat {
        val names = arrayListOf(expectName())
        while (accept(T.COMMA)) names += expectName()
        val exprs = if (accept(T.ASSIGN)) exprList() else emptyArray()
        // Declared after the expression list, so `local x = x` reads the outer x.
        val vars = names.map { funcState.declare(it) }.toTypedArray()
        return LocalStat(line, vars, exprs)
    }

    private fun exprStat(): Stat {
        val line = peek.line
        val e = suffixedExpr()
        // A comma or `=` after the first suffixed expression means assignment. Targets are checked
        // for Assignable only after the right-hand side is parsed.
        if (check(T.ASSIGN) || check(T.COMMA)) {
            val targets = arrayListOf(e)
            while (accept(T.COMMA)) targets += suffixedExpr()
            expect(T.ASSIGN, "=")
            val exprs = exprList()
            for (t in targets) if (t !is Assignable) throw LuaSyntaxError("cannot assign to this expression", line)
            return AssignStat(line, targets.toTypedArray(), exprs)
        }
        if (check(T.COMPOUND)) {
            // The COMPOUND token carries the binary operator it applies. For example, `x += 1`
            // becomes `x = x + 1`, with the same target node on both sides.
            val op = next().op!!
            if (e !is Assignable) throw LuaSyntaxError("cannot assign to this expression", line)
            // v op= x desugars to v = v op x.
            return AssignStat(line, arrayOf(e), arrayOf(makeBinary(op, e, expr())))
        }
        // Apart from assignments, only function and method calls may stand alone as statements.
        if (e !is CallExpr && e !is MethodCallExpr) {
            throw LuaSyntaxError("syntax error near '${describe(peek)}'", line)
        }
        return CallStat(line, e)
    }

    /** Parses `(params) body end` into a FunctionExpr over a fresh child FuncState. */
    private fun functionBody(isMethod: Boolean, name: String, line: Int): FunctionExpr {
        // The child records the current state as its parent, and becomes current until the body's
        // `end` is consumed.
        val child = FuncState(funcState, name)
        funcState = child
        // Methods get an implicit first parameter named self.
        if (isMethod) child.params += child.declare("self")
        expect(T.LPAREN, "(")
        if (!check(T.RPAREN)) {
            do {
                // `...` ends the parameter list, so the next token must be ')'.
                if (accept(T.DOTS)) {
                    child.isVararg = true
                    break
                }
                child.params += child.declare(expectName())
            } while (accept(T.COMMA))
        }
        expect(T.RPAREN, ")")
        val body = block()
        expect(T.END, "end")
        // Restores the enclosing function, so names after this body resolve in the outer scope
        // again.
        funcState = child.parent!!
        return FunctionExpr(child.finish(body, line))
    }

    private fun exprList(): Array<Expr> {
        val list = arrayListOf(expr())
        while (accept(T.COMMA)) list += expr()
        return list.toTypedArray()
    }

    // ---- expressions (precedence climbing) --------------------------------------------------

    private fun expr(): Expr = subExpr(0)

    private fun subExpr(limit: Int): Expr {
        // This is the same counter blocks use, so deeply nested parentheses and nested blocks
        // together count toward the limit of 200.
        if (++nesting > MAX_NESTING) throw error("too many nested levels")
        try {
            return subExprAt(limit)
        } finally {
            nesting--
        }
    }

    private fun subExprAt(limit: Int): Expr {
        // The operand is parsed at UNARY_PRIORITY 12. `-x^2` is -(x^2) because CARET's left
        // priority of 14 exceeds 12. `-a*b` is (-a)*b because STAR's 11 does not.
        val left = if (peek.type in UNARY_OPS) {
            val op = next().type
            val operand = subExpr(UNARY_PRIORITY)
            val constant = (operand as? ConstExpr)?.value
            // Only an Int literal is folded into a negative constant. Any other operand stays a
            // UnExpr.
            if (op == T.MINUS && constant is Int) ConstExpr(-constant) else UnExpr(op, operand)
        } else {
            simpleExpr()
        }
        var cur = left
        while (true) {
            // Any token that is not a binary operator ends the expression.
            val pair = BINARY_PRIORITY[peek.type] ?: return cur
            // An operator is taken only if its left priority exceeds the limit. In `a - b - c`,
            // the right side is parsed with limit 10, so the second MINUS (10) is left for the
            // outer loop, which makes it left-associative. In `a .. b .. c`, the limit is 8 and
            // CONCAT's 9 is taken inside, which makes it right-associative.
            if (pair.first <= limit) return cur
            val op = next().type
            val rhs = subExpr(pair.second)
            cur = makeBinary(op, cur, rhs)
        }
    }

    /**
     * `and` and `or` get their own node types. Every other operator becomes a BinExpr keyed by its
     * token type.
     */
    private fun makeBinary(op: T, a: Expr, b: Expr): Expr = when (op) {
        T.AND -> AndExpr(a, b)
        T.OR -> OrExpr(a, b)
        else -> BinExpr(op, a, b)
    }

    private fun simpleExpr(): Expr {
        // The token is captured before next() so its number or text is read from the consumed
        // token.
        val t = peek
        return when (t.type) {
            T.NUMBER -> {
                next()
                ConstExpr(t.number)
            }
            T.STRING -> {
                next()
                ConstExpr(t.text)
            }
            T.NIL -> {
                next()
                ConstExpr(null)
            }
            T.TRUE -> {
                next()
                ConstExpr(true)
            }
            T.FALSE -> {
                next()
                ConstExpr(false)
            }
            T.DOTS -> {
                next()
                if (!funcState.isVararg) throw error("cannot use '...' outside a vararg function")
                VarargExpr()
            }
            T.LBRACE -> table()
            // next() runs as an argument before functionBody, so the `function` keyword is already
            // consumed when functionBody expects '('.
            T.FUNCTION -> functionBody(false, "anonymous", next().line)
            T.QUESTION -> {
                val line = next().line
                val args = if (peek.line == line && !blockFollow(line)) exprList() else emptyArray()
                CallExpr(GlobalExpr("print"), args)
            }
            else -> suffixedExpr()
        }
    }

    private fun primaryExpr(): Expr = when (peek.type) {
        T.NAME -> singleVar(next().text)
        T.LPAREN -> {
            next()
            val e = expr()
            expect(T.RPAREN, ")")
            // A group is kept as a ParenExpr only when isMulti() reports true. Otherwise the
            // parentheses leave no node.
            if (e.isMulti()) ParenExpr(e) else e
        }
        else -> throw error("unexpected symbol near '${describe(peek)}'")
    }

    /** Prefix chain: name/(expr) followed by any number of .name, [expr], :name(args) and calls. */
    private fun suffixedExpr(): Expr {
        var e = primaryExpr()
        while (true) {
            e = when (peek.type) {
                T.DOT -> {
                    next()
                    IndexExpr(e, ConstExpr(expectName()))
                }
                T.LBRACKET -> {
                    next()
                    val k = expr()
                    expect(T.RBRACKET, "]")
                    IndexExpr(e, k)
                }
                T.COLON -> {
                    next()
                    val name = expectName()
                    MethodCallExpr(e, name, callArgs())
                }
                // A string or table literal directly after an expression is a call with that
                // single argument, as in f"x" or f{1}.
                T.LPAREN, T.STRING, T.LBRACE -> CallExpr(e, callArgs())
                else -> return e
            }
        }
    }

    private fun callArgs(): Array<Expr> = when (peek.type) {
        T.LPAREN -> {
            next()
            if (accept(T.RPAREN)) {
                emptyArray()
            } else {
                val args = exprList()
                expect(T.RPAREN, ")")
                args
            }
        }
        T.STRING -> arrayOf(ConstExpr(next().text))
        T.LBRACE -> arrayOf(table())
        else -> throw error("function arguments expected")
    }

    private fun table(): Expr {
        expect(T.LBRACE, "{")
        val items = ArrayList<TableItem>()
        while (!check(T.RBRACE)) {
            when {
                check(T.LBRACKET) -> {
                    next()
                    val k = expr()
                    expect(T.RBRACKET, "]")
                    expect(T.ASSIGN, "=")
                    items += TableItem(k, expr())
                }
                // A NAME followed by `=` is a field key, which needs the two-token lookahead.
                // `{x}` alone is a positional item.
                check(T.NAME) && peekAt(1).type == T.ASSIGN -> {
                    val k = next().text
                    next()
                    items += TableItem(ConstExpr(k), expr())
                }
                else -> items += TableItem(null, expr())
            }
            // Either `,` or `;` separates items. A trailing separator is allowed because the loop
            // re-checks for '}'.
            if (accept(T.COMMA) || accept(T.SEMI)) continue
            break
        }
        expect(T.RBRACE, "}")
        return TableExpr(items.toTypedArray())
    }

    /** Resolves a bare name: local, upvalue, the `_ENV` fallback, or global. */
    private fun singleVar(name: String): Expr {
        // Locals and upvalues win first. If _ENV is itself visible, other free names become
        // indexes on it. Otherwise they become GlobalExpr, and `_ENV` itself becomes GlobalsExpr.
        resolve(name)?.let { return it }
        resolve("_ENV")?.let { return IndexExpr(it, ConstExpr(name)) }
        return if (name == "_ENV") GlobalsExpr() else GlobalExpr(name)
    }

    private fun resolve(name: String): Expr? {
        // The current function's locals are searched before its upvalues.
        funcState.findLocal(name)?.let { return LocalExpr(it) }
        funcState.findUpval(name)?.let { return UpvalExpr(it, name) }
        return null
    }

    companion object {
        private const val MAX_NESTING = 200
        /**
         * Sits above `*` and `/` (11) but below CARET's left priority of 14.
         */
        private const val UNARY_PRIORITY = 12

        /**
         * MINUS, TILDE and PERCENT also appear as binary operators. They are read as unary only at
         * the start of an operand.
         */
        private val UNARY_OPS = setOf(
            T.NOT,
            T.MINUS,
            T.HASH,
            T.TILDE,
            T.AT,
            T.PERCENT,
            T.DOLLAR
        )

        /**
         * Operator priorities as (left, right): right < left makes the operator right-associative.
         */
        private val BINARY_PRIORITY = mapOf(
            T.OR to (1 to 1),
            T.AND to (2 to 2),
            T.LT to (3 to 3),
            T.GT to (3 to 3),
            T.LE to (3 to 3),
            T.GE to (3 to 3),
            T.NE to (3 to 3),
            T.EQ to (3 to 3),
            T.PIPE to (4 to 4),
            T.XOR to (5 to 5),
            T.AMP to (6 to 6),
            T.SHL to (7 to 7),
            T.SHR to (7 to 7),
            T.LSHR to (7 to 7),
            T.ROTL to (7 to 7),
            T.ROTR to (7 to 7),
            T.CONCAT to (9 to 8), // right-assoc
            T.PLUS to (10 to 10),
            T.MINUS to (10 to 10),
            T.STAR to (11 to 11),
            T.SLASH to (11 to 11),
            T.BACKSLASH to (11 to 11),
            T.PERCENT to (11 to 11),
            T.CARET to (14 to 13), // right-assoc
            T.TILDE to (5 to 5)
        )

        /** Tokens that can continue an expression: every binary operator plus the suffix and call
         * starters. A leading '(' whose matching ')' is followed by one of these is a parenthesized
         * *expression* (general if/while), rather than the single-condition short form. */
        private val CONTINUES_EXPRESSION = BINARY_PRIORITY.keys + setOf(
            T.DOT,
            T.LBRACKET,
            T.COLON,
            T.LPAREN,
            T.STRING,
            T.LBRACE
        )
    }
}
