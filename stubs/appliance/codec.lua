-- Stand-in: the Lua codec of the stand-in appliance (type AC), for the SDK's LuaEngine.
-- The cloud stand-in serves it (encrypted) for appliance/protocol/lua/get; Appliance.java speaks the same bytes.
-- Appliance bytes: an AA frame  AA L AC L^AC 00 00 00 00 00 cmd body cks  (cks = -sum(bytes 1..) mod 256);
-- cmd 03 = query (body 00), cmd 02 = set (body power, mode, temperature); the reply carries the state in the same body.
local modes = {"auto", "cool", "dry", "heat", "fan"}

local function fields(json, key)
  local t = {}
  local obj = json:match('"' .. key .. '":(%b{})')
  if obj then
    for k, v in obj:gmatch('"([^"]+)":"?([^",}]*)') do t[k] = v end
  end
  return t
end

local function frame(cmd, body)
  local b = {0xAA, 10 + #body, 0xAC, bit32.bxor(10 + #body, 0xAC), 0, 0, 0, 0, 0, cmd}
  for _, v in ipairs(body) do b[#b + 1] = v end
  local sum = 0
  for i = 2, #b do sum = sum + b[i] end
  b[#b + 1] = (256 - sum % 256) % 256
  local hex = {}
  for i, v in ipairs(b) do hex[i] = string.format("%02x", v) end
  return table.concat(hex)
end

function jsonToData(json)
  local control = fields(json, "control")
  if next(control) == nil then return frame(0x03, {0}) end
  local s = fields(json, "status")
  for k, v in pairs(control) do s[k] = v end
  local mode = 1
  for i, m in ipairs(modes) do if m == s.mode then mode = i end end
  local temperature = math.max(16, math.min(30, tonumber(s.temperature) or 24))
  return frame(0x02, {s.power == "on" and 1 or 0, mode, temperature})
end

function dataToJson(json)
  local b = {}
  for x in json:match('"data":"(%x*)"'):gmatch("%x%x") do b[#b + 1] = tonumber(x, 16) end
  if #b < 14 or b[1] ~= 0xAA then return '{"status":{}}' end
  return string.format('{"status":{"power":"%s","mode":"%s","temperature":"%d"}}',
    b[11] == 1 and "on" or "off", modes[b[12]] or "auto", b[13])
end
