-- An example Corona app using both Heyzap plug-ins.
local ads = require "RalbeVia.ads.heyzap"
local social = require "plugin.heyzap"

local function adsListener(event)
	print(event.name, event.provider, event.response, "isError=" .. tostring(event.isError), "tag=" .. event.tag)
	if event.response == "ON_AD_FETCH" then
		ads.show("interstitial", event.tag)
	elseif event.response == "ON_AD_SHOW" and event.tag == "bonus" then
		ads.hide()
	elseif event.response == "ON_AD_HIDE" and event.tag == "start" then
		ads.fetch("bonus")
	elseif event.response == "ON_AD_HIDE" and event.tag == "bonus" then
		social.showLeaderboard("level1")
	end
end

local function socialListener(event)
	print(event.name, "levelId=" .. event.levelId)
end

print("init", ads.init("heyzap", "example-app-id", adsListener))
ads.show("interstitial", "start")
ads.fetch("start")

social.load(socialListener, false)
print("isSupported", social.isSupported())
social.submitScore("1200", "1,200 points", "level1")
social.unlockAchievements("first-run")
social.showAchievements()
social.checkin("Started the example")
