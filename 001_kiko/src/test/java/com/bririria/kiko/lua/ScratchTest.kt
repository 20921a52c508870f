package com.bririria.kiko.lua

import com.bririria.kiko.cart.CartLoader
import com.bririria.kiko.runtime.ConsoleHost
import com.bririria.kiko.runtime.FantasyConsole
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine
import kotlin.test.Test

class ScratchTest {
    fun run(src: String): String {
        val lines = ArrayList<String>()
        val host = object : ConsoleHost { override fun log(message: String) { lines += message } }
        val cart = CartLoader.load(("pico-8 cartridge\n__lua__\n" + src).toByteArray())
        val c = FantasyConsole(cart, host)
        repeat(3) { c.step() }
        return lines.joinToString("|") + " state=" + c.state + " err=" + c.error
    }

    @Test fun console() {
        val saved = HashMap<String, IntArray>()
        val host = object : ConsoleHost {
            override fun log(message: String) { println("   log: $message") }
            override fun loadCartData(id: String) = saved[id]
            override fun saveCartData(id: String, values: IntArray) { saved[id] = values; println("   saved $id ${values[0]}") }
            override fun loadCart(name: String) = if (name == "other.p8") "pico-8 cartridge\n__lua__\nlog('other '..stat(6)) extcmd('go_back')".toByteArray() else null
        }
        val src = """
function _init() log('init') cartdata('t') log(dget(0)) dset(0, dget(0)+1) menuitem(1,'hello',function() log('menu cb') end) end
function _update() log('u'..time()) if btn(0) then log('left') end if btnp(4) then log('o') end end
function _draw() cls(1) rectfill(0,0,3,3,8) circfill(64,64,4,9) line(0,127,127,127,10) pset(5,5,11) spr(0,20,20) print('hi',40,0,7) log(pget(1,1)..' '..pget(64,64)..' '..pget(5,5)..' '..pget(20,20)) sfx(0) log(stat(16)) end
"""
        val cart = CartLoader.load(("pico-8 cartridge\n__lua__\n" + src + "\n__gfx__\n" + "77777777\n".repeat(8) + "__sfx__\n000100002d0502d0502d0502d0502d0502d0502d0502d0502d0502d0502d0502d0502d0502d0502d0502d0502d0502d0502d0502d0502d0502d0502d0502d0502d0502d0502d0502d0502d0502d0502d0502d050\n").toByteArray())
        val c = FantasyConsole(cart, host)
        c.step(); c.step()
        println("   audio " + c.audioSamples + " max=" + c.audioBuffer.take(c.audioSamples).maxOf { kotlin.math.abs(it) })
        c.setButtons(0, 1 or 16); c.step(); c.setButtons(0, 0); c.step()
        val out = IntArray(16384); c.render(out); println("   px " + Integer.toHexString(out[0]) + " " + Integer.toHexString(out[128*64+64]))
        c.setButtons(0, 64); c.step(); c.setButtons(0, 0); println("   paused=" + c.isPaused)
        c.setButtons(0, 8); c.step(); c.setButtons(0, 0); c.step(); c.setButtons(0, 16); c.step(); c.setButtons(0,0); c.step()
        println("   paused=" + c.isPaused + " state=" + c.state)
        val c2 = FantasyConsole(CartLoader.load("pico-8 cartridge\n__lua__\nlog('main '..stat(6)) load('other.p8','back','p1')".toByteArray()), host)
        repeat(4) { c2.step(); println("   c2 " + c2.state + " " + c2.error) }
        val c3 = FantasyConsole(CartLoader.load("pico-8 cartridge\n__lua__\nwhile true do end".toByteArray()), host)
        val th = Thread { Thread.sleep(300); c3.abort() }; th.start(); c3.step(); c3.step(); println("   c3 " + c3.state)
        val c4 = FantasyConsole(CartLoader.load("pico-8 cartridge\n__lua__\nfunction _update() x = nil + 1 end".toByteArray()), host)
        c4.step(); println("   c4 " + c4.state + " " + c4.error)
        val c5 = FantasyConsole(CartLoader.load("pico-8 cartridge\n__lua__\nlocal i=0 while true do i+=1 log(i) flip() end".toByteArray()), host)
        repeat(3) { c5.step() }
    }

    @Test fun scratch() {
        val snippets = listOf(
            "log(1/3) log(-7\\2) log(-7%3) log(5/0) log(-5/0) log(0x10.8) log(0b11) log(2^10) log(1<<4) log(-8>>1) log(-8>>>28) log(tostr(-1.25)) log(tostr(1.5,true))",
            "log('a'..1 ..'b') log(#'abc') log(#{1,2,3})",
            "local a=0 for i=1,3 do a+=i end log(a) for i=1,0,-0.25 do log(i) end",
            "if (true) log('short')\nlocal n=0 while (n<3) n+=1\nlog(n)",
            "local i=0 repeat local j=i i+=1 until j>=2 log(i)",
            "local fs={} for i=1,3 do fs[i]=function() return i end end log(fs[1]()..fs[2]()..fs[3]())",
            "local function mk() local c=0 return function() c+=1 return c end, function() return c end end local inc,get=mk() inc() inc() log(get())",
            "function f(...) return select('#',...) end log(f(1,nil,3)) local t={f(1,2)} log(#t)",
            "local o={v=5} function o:get(x) return self.v+x end log(o:get(2))",
            "local mt={__index=function(t,k) return k..'!' end} local t=setmetatable({},mt) log(t.foo)",
            "local v=setmetatable({x=1},{__add=function(a,b) return a.x+b.x end, __eq=function() return true end, __lt=function(a,b) return true end, __le=function() return false end, __concat=function() return 'cc' end, __len=function() return 42 end, __call=function(s,a) return a*2 end}) log(v+v) log(v==setmetatable({}, getmetatable(v))) log(v<v) log(v<=v) log(v..'x') log(#v) log(v(21))",
            "local co=cocreate(function(a) local b=yield(a+1) return b*2 end) log(tostr(coresume(co,1))) local ok,v=coresume(co,1) log(v) log(costatus(co)) log(tostr(coresume(co)))",
            "log(1!=2) log(5^^3) log(1<<>1) log(0x8000>>>1) log(7\\2)",
            "for i=1,3 do if i==2 then goto cont end log(i) ::cont:: end",
            "x.y = 1",
            "local z z.y=1",
            "log(1<'a')",
            "log({}+1)",
            "nofunc()",
            "log(\n1+",
            "log(sub('hello',2,3)) log(#split('1,2,3')) log(tonum('0x10')) log(chr(65)) log(ord('A')) local t={1,2,3} add(t,4) del(t,2) log(count(t)) deli(t,1) log(t[1])",
            "local t={1,2,3,4} for v in all(t) do if v==2 then del(t,v) end log(v) end",
            "local t={a=1,b=2,c=3} local n=0 for k,v in pairs(t) do n+=1 t.c=nil end log(n) for i,v in ipairs({5,6}) do log(i..v) end log(next({7}))",
            "log(unpack({1,2,3})) local p=pack(1,2) log(p.n) srand(4) local a=rnd(10) srand(4) log(a==rnd(10))",
            "assert(false,'boom')",
            "?'hi'\nlog(@0x5f25)",
            "print('x') local t=time() log(t)",
        )
        for (s in snippets) println(">> " + s.take(60).replace("\n", " ") + "\n   " + run(s))
    }
}
