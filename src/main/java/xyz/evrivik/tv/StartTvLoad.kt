/*
 * Runs on a worker thread to sign in and load the TV session, then hands the results to the
 * activity's UI thread. It first checks the account, stopping with an error if the server can't be
 * reached or auth isn't 1. Next it fetches config and channels; a failure there gives empty
 * defaults rather than an error. Finally the main thread fills in settings and lists, restores the
 * last channel and may start an update check.
 */
package xyz.evrivik.tv

import java.util.TimeZone
import org.json.JSONObject

/** Reads the account, config and channels, then starts playback on the main thread. */
internal class StartTvLoad(private val api: Api, private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        val acc=try{api.account()}catch(e:Exception){null}
        // When openError returns null and the stored account is ready, settings open instead.
        if(acc==null){activity.ui{activity.timeCheck(false);activity.openError("Couldn't reach the server. Check the URL, your connection or the boxes, then try again.",true)?: run{if(activity.store.acctReady)activity.settingsOpen()}};return}
        // Before seenAuth is set the message is empty; after that, reason picks the wording, and a
        // missing reason counts as 2, meaning expired.
        if(acc.optInt("auth")!=1){activity.ui{activity.timeCheck(false);activity.openError(if(!activity.seenAuth)"" else when(acc.optInt("reason",2)){0->"That session was ended - your account was signed in on another device.";1->"Your account was disabled, this app was blocked, or you lost access to it. Check the boxes at account.example.";else->"That sign-in has expired."},true)?: run{if(activity.store.acctReady)activity.settingsOpen()}};return}
        val cfg=try{api.app("config")}catch(e:Exception){JSONObject()}
        val lists=try{parseChannels(api.app("channels"))}catch(e:Exception){Pair(emptyList<String>(),emptyList<Chan>())}
        activity.ui{
            activity.loading(false)
            activity.seenAuth=true
            // If the config has no idle_hours, six hours is used.
            activity.idleHours=cfg.optInt("idle_hours",6)
            // An empty tz leaves the device's default time zone as it is.
            cfg.optString("tz").takeIf{it.isNotEmpty()}?.let{TimeZone.setDefault(TimeZone.getTimeZone(it))}
            activity.guideView.place=cfg.optString("place")
            activity.groups=lists.first
            activity.chans=lists.second
            activity.cats=activity.buildCats()
            // Starts on the All category; if it isn't in cats this is -1.
            activity.gi=activity.cats.indexOf("All")
            activity.loadFavs()
            if(acc.optString("status")!="Active")activity.note("Your account is ${acc.optString("status").lowercase()}.")
            if(activity.chans.isEmpty()){activity.message("There are no channels on this account yet.",true);return@ui}
            // If the last-watched id is gone, firstChannel() picks the start.
            var pos=activity.chans.indexOfFirst{it.id==activity.store.lastChannel};if(pos<0)pos=activity.firstChannel(); activity.filter() //same channel as last time
            // If playback had stopped for idleness, it only selects pos and stays stopped, without
            // tuning.
            if(activity.store.idleStopped){activity.cur=pos;activity.idleStop()}else activity.guardTune(pos); activity.chansLoaded=activity.now();activity.guideSwept=activity.now()
            // updHours is scaled by 3600, so with 24 the check waits until now() is over 86400
            // past lastUpdateCheck.
            if(activity.now()-activity.store.lastUpdateCheck>activity.store.updHours*3600L){activity.store.lastUpdateCheck=activity.now();activity.updater.check(true)}
        }
    }
}
