/*
 * Token kinds: names, literals, end of input, Lua keywords, then operators and punctuation.
 */
package com.bririria.kiko.lua

enum class T {
    NAME, NUMBER, STRING, EOF,
    // keywords
    AND, BREAK, DO, ELSE, ELSEIF, END, FALSE, FOR, FUNCTION,
    GOTO, IF, IN, LOCAL, NIL, NOT, OR, REPEAT, RETURN, THEN, TRUE, UNTIL, WHILE,
    // operators and punctuation
    PLUS, MINUS, STAR, SLASH, BACKSLASH, PERCENT, CARET, HASH,
    AMP, TILDE, PIPE, XOR, SHL, SHR, LSHR, ROTL, ROTR, AT, DOLLAR, CONCAT,
    /**
     * COMPOUND covers every compound assignment; Token.op records which operator, e.g. PLUS for
     * +=.
     */
    EQ, NE, LE, GE, LT, GT, ASSIGN, COMPOUND,
    LPAREN, RPAREN, LBRACE, RBRACE, LBRACKET, RBRACKET,
    DBCOLON, SEMI, COLON, COMMA, DOT, DOTS, QUESTION,
}
