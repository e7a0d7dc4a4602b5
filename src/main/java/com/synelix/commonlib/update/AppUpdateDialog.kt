/*
 * Decides between a forced update, an optional update or nothing by comparing the installed
 * version code with thresholds from JSON, then shows the matching AlertDialog. showUpdateDialog
 * parses VersionInfo, resolveAction turns it into an UpdateAction, and the when dispatches that
 * action to a show method. Both dialogs open the store for their app id, and each calls one
 * callback method after showing.
 */
package com.synelix.commonlib.update

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import com.synelix.commonlib.CommonUtils
import com.synelix.commonlib.DeviceInfoProvider
import com.synelix.commonlib.R
import org.json.JSONObject

object AppUpdateDialog {
    
    private class VersionInfo(
        val forcedVersion: Int,
        val optionalVersion: Int,
        val forcedUpdateAppId: String,
        val optionalUpdateAppId: String
    ) {
        companion object VersionInfoParser {
            
            fun parse(activity: Activity, jsonObject: JSONObject): VersionInfo {
                // Missing keys give version 0 and an empty app id, so only a version code of 0 or
                // less would trigger a dialog.
                val forcedVersion = jsonObject.optInt(activity.getString(R.string.sys_info_forcedUpdateVersion), 0)
                val optionalVersion = jsonObject.optInt(activity.getString(R.string.sys_info_optionalUpdateVersion), 0)
                val forcedUpdateAppId = jsonObject.optString(activity.getString(R.string.sys_info_forcedUpdateAppId), "")
                val optionalUpdateAppId = jsonObject.optString(activity.getString(R.string.sys_info_optionalUpdateAppId), "")
                return VersionInfo(forcedVersion, optionalVersion, forcedUpdateAppId, optionalUpdateAppId)
            }
        }
    }

    private sealed class UpdateAction {
        class ForcedUpdateAction(val appId: String) : UpdateAction()
        class OptionalUpdateAction(val appId: String) : UpdateAction()
        object NoUpdateAction : UpdateAction()
    }

    private fun resolveAction(activity: Activity, versionInfo: VersionInfo): UpdateAction {
        // Int.MAX_VALUE is passed as the second argument. If that value comes back, it exceeds
        // every threshold and no action results.
        val currentAppVersion = DeviceInfoProvider.getVersionCode(activity, Int.MAX_VALUE)
        
        val showForce = (currentAppVersion <= versionInfo.forcedVersion)
        val showOptional = (currentAppVersion <= versionInfo.optionalVersion)
        
        // Forced wins over optional. Equality counts, so with current 5, forced 4 and optional 5
        // the optional dialog is chosen.
        return when {
            showForce -> UpdateAction.ForcedUpdateAction(versionInfo.forcedUpdateAppId)
            showOptional -> UpdateAction.OptionalUpdateAction(versionInfo.optionalUpdateAppId)
            else -> UpdateAction.NoUpdateAction
        }
    }

    // region Open store helper methods
    private fun openStore(activity: Activity, appId: String) {
        CommonUtils.openPlayStore(activity,appId)
    }

    private fun openStoreOptional(activity: Activity, appId: String) {
        CommonUtils.openPlayStore(activity,appId)
    }
    // endregion

    private fun showForcedUpdate(activity: Activity, appId: String, callback: CommonUtils.Callback?) {
        // A finishing activity cannot host a dialog, so nothing is shown and the callback is not
        // called.
        if (activity.isFinishing) return
        try {
            val dialog = AlertDialog.Builder(activity).setCancelable(false).setMessage(R.string.commonlib_forced_update_text)
                .setPositiveButton(R.string.commonlib_ok) { di: DialogInterface?, which: Int -> onForcedDialogOk(di, which) }
                .create()
            // getButton must follow show, because the button views exist only once the dialog is
            // shown. The dialog is not cancelable, so the only way out is the store button.
            dialog.show()
            // Replaces the button's default dismiss-on-click, so the forced-update dialog stays open
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener { view: View? -> onForcedUpdateClick(activity, appId, view) }
            // Reached only if showing succeeded, because an exception skips to the catch.
            callback?.onCancel()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun onForcedDialogOk(di: DialogInterface?, which: Int) {
        
    }

    private fun onForcedUpdateClick(activity: Activity, appId: String, view: View?) {
        openStore(activity, appId)
    }

    private fun showOptionalUpdate(activity: Activity, appId: String, callback: CommonUtils.Callback?) {
        if (activity.isFinishing) return
        try {
            // Here both buttons keep their default dismiss-on-click, and the positive one also
            // opens the store.
            AlertDialog.Builder(activity).setCancelable(false).setMessage(R.string.commonlib_optional_update_text)
                .setPositiveButton(R.string.commonlib_ok) { di: DialogInterface?, which: Int -> onOptionalUpdateClick(activity, appId, di, which) }
                .setNegativeButton(R.string.commonlib_not_now) { di: DialogInterface?, which: Int -> onOptionalNotNow(di, which) }
                .show()
            // Called right after showing, before the user picks a button.
            callback?.onConfirm()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun onOptionalUpdateClick(activity: Activity, appId: String, di: DialogInterface?, which: Int) {
        openStoreOptional(activity, appId)
    }

    private fun onOptionalNotNow(di: DialogInterface?, which: Int) {
        
    }

    /**
     * Shows dialog for force/optional app update
     *
     * @param activity   an Activity
     * @param jsonObject JSON holding the update versions and app ids
     * @param callback   callback
     */
    fun showUpdateDialog(activity: Activity, jsonObject: JSONObject, callback: CommonUtils.Callback?) {
        // The parsed info is used only for this one decision.
        val versionInfo: VersionInfo = VersionInfo.parse(activity, jsonObject)
        when (val action = resolveAction(activity, versionInfo)) {
            is UpdateAction.ForcedUpdateAction -> showForcedUpdate(activity, action.appId, callback)
            is UpdateAction.OptionalUpdateAction -> showOptionalUpdate(activity, action.appId, callback)
            UpdateAction.NoUpdateAction -> {
            }
        }
    }
}
