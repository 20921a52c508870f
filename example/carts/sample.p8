__lua__
-- kiko sample cart: the arrows move the face, o (z) beeps,
-- the pause menu has "recenter", and a counter of runs is saved.
function _init()
 cartdata("kiko_sample")
 runs = dget(0) + 1
 dset(0, runs)
 x, y = 60, 56
 menuitem(1, "recenter", function() x, y = 60, 56 end)
end

function _update()
 if (btn(0)) x -= 1
 if (btn(1)) x += 1
 if (btn(2)) y -= 1
 if (btn(3)) y += 1
 x = mid(2, x, 118)
 y = mid(12, y, 108)
 if (btnp(4)) sfx(0)
end

function _draw()
 cls(1)
 rectfill(0, 118, 127, 127, 3)
 line(0, 117, 127, 117, 11)
 circfill(104, 26, 10, 10)
 rect(0, 0, 127, 127, 6)
 spr(1, x, y)
 print("runs: " .. runs, 4, 4, 7)
 print("arrows move, z beeps", 4, 121, 7)
end
__gfx__
0000000000888800
0000000008888880
0000000088788788
0000000088888888
0000000088888888
0000000087888878
0000000008777780
0000000000888800
__sfx__
000800001815018150181501c1501c1501f1501f15024155
