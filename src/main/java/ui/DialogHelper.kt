/*
 * Builds every dialog through a few private builders: a question with one acting button, a
 * question whose button opens this app's page in the system settings, a bare custom view, a
 * single-choice list and the own-stream form. The public functions only choose the texts, the
 * layout or view and the callbacks. The question and own-stream callbacks receive the
 * MaterialDialog itself, so the caller can read its fields or close it. Each call builds and shows
 * a new dialog, so two calls stack two dialogs.
 */
package ui

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import androidx.core.net.toUri
import androidx.recyclerview.widget.RecyclerView
import app.radio.util.StreamUrlResolver
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.callbacks.onDismiss
import com.afollestad.materialdialogs.callbacks.onShow
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import com.cylerex.firadio.R

/** Every dialog of the app (material-dialogs). Each is shown at once and returned where the caller keeps it. */
object DialogHelper {

    /** A question whose button calls back; cancel only closes. */
    private fun confirm(activity: Activity, message: String, button: Int, onConfirm: (MaterialDialog) -> Unit) {
        MaterialDialog(activity).show {
            message(text = message)
            // The library's default auto-dismiss closes the dialog after the click, so onConfirm
            // need not dismiss it.
            positiveButton(button, click = onConfirm)
            negativeButton(android.R.string.cancel)
        }
    }

    /** Explains what is missing; the button opens the system settings page of this app for [action]. */
    private fun openSettings(activity: Activity, message: String, action: String) =
        confirm(activity, message, R.string.dialog_open_settings) {
            // Uri.fromParts gives a package URI naming this app, which points each settings action
            // at this app's own page.
            activity.startActivity(Intent(action, Uri.fromParts("package", activity.packageName, null)))
        }

    /** A view that brings its own controls. */
    private fun custom(activity: Activity, view: View): Dialog =
        MaterialDialog(activity).show { customView(view = view, scrollable = true) }

    /**
     * selected is the position checked on opening, and onSelect gets the tapped position: with
     * items A, B, C and selected 1, B starts checked and a tap on C reports 2.
     */
    private fun singleChoice(activity: Activity, titleRes: Int, items: List<String>, selected: Int, onSelect: (Int) -> Unit) {
        MaterialDialog(activity).show {
            title(titleRes)
            // Without action buttons a tap reports the position and closes the dialog.
            listItemsSingleChoice(items = items, initialSelection = selected, waitForPositiveButton = false) { _, index, _ ->
                onSelect(index)
            }
        }
    }

    /** Save checks the fields and dismisses itself (the callers' callback), so nothing closes on its own. */
    private fun ownStream(activity: Activity, view: View, titleRes: Int, onSave: (MaterialDialog) -> Unit, onRemove: ((MaterialDialog) -> Unit)?) {
        MaterialDialog(activity).show {
            title(titleRes)
            customView(view = view, scrollable = true)
            // Without auto-dismiss the form stays open after any button, so a failed check keeps
            // the entries; this is why Cancel below has to dismiss by hand.
            noAutoDismiss()
            positiveButton(R.string.dialog_save, click = onSave)
            // Editing offers Remove in place of Cancel; a tap outside still closes.
            if (onRemove != null) negativeButton(R.string.dialog_remove, click = onRemove)
            else negativeButton(android.R.string.cancel) { it.dismiss() }
        }
    }

    /**
     * This and the next two differ only in message and button text.
     */
    fun showRemoveAlarm(activity: Activity, onRemove: (MaterialDialog) -> Unit) =
        confirm(activity, activity.getString(R.string.dialog_remove_alarm), R.string.dialog_remove, onRemove)

    fun showCancelTimer(activity: Activity, onCancel: (MaterialDialog) -> Unit) =
        confirm(activity, activity.getString(R.string.dialog_cancel_timer), R.string.dialog_stop, onCancel)

    fun showClose(activity: Activity, onClose: (MaterialDialog) -> Unit) =
        confirm(activity, activity.getString(R.string.dialog_close_app), R.string.dialog_close, onClose)

    /** The callback asks for the permission. */
    fun showPermissionRationale(activity: Activity, message: String, onContinue: (MaterialDialog) -> Unit) =
        confirm(activity, message, android.R.string.ok, onContinue)

    /**
     * The exact-alarm page; without that grant Alarm.schedule falls back to inexact alarms.
     */
    fun showAlarmPermission(activity: Activity, message: String) =
        openSettings(activity, message, Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)

    /**
     * The page where the app may be allowed full-screen notifications.
     */
    fun showFullScreenIntentPermission(activity: Activity, message: String) =
        openSettings(activity, message, Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT)

    fun showPermissionMissing(activity: Activity, message: String) =
        openSettings(activity, message, Settings.ACTION_APPLICATION_DETAILS_SETTINGS)

    /** Start hands the minutes field to [onStart]; [shown] runs once the dialog is up. */
    fun showShutdownPicker(activity: Activity, view: View, onStart: (View) -> Unit, shown: () -> Unit): Dialog? =
        MaterialDialog(activity).show {
            title(R.string.dialog_shutdown_title)
            customView(view = view, scrollable = true)
            // The passed view must contain met_shutdown_min, or the !! throws when Start is
            // tapped; auto-dismiss then closes the dialog.
            positiveButton(R.string.dialog_start) { onStart(view.findViewById<View>(R.id.met_shutdown_min)!!) }
            negativeButton(android.R.string.cancel)
            onShow { shown() }
        }

    /**
     * These three add no buttons, so the passed view must offer its own way to act and close.
     */
    fun showSuggest(activity: Activity, view: View): Dialog? = custom(activity, view)

    fun showDialog(activity: Activity, view: View): Dialog? = custom(activity, view)

    fun showReport(activity: Activity, view: View): Dialog? = custom(activity, view)

    /** Holds dialog_radio_info; the caller fills its rows. */
    fun showRadioInfo(activity: Activity): Dialog =
        MaterialDialog(activity).show {
            // Unlike the wrappers above, this inflates the layout itself and returns a non-null
            // Dialog, through which the caller reaches the rows.
            customView(R.layout.dialog_radio_info, scrollable = true)
            positiveButton(android.R.string.ok)
        }

    /**
     * Inflating with a null parent gives a fresh, empty form for each add; the null onRemove gives
     * it a Cancel button.
     */
    fun showAddOwn(activity: Activity, onSave: (MaterialDialog) -> Unit) =
        ownStream(activity, LayoutInflater.from(activity).inflate(R.layout.dialog_own_stream, null), R.string.dialog_own_add_title, onSave, null)

    fun showEditOwn(activity: Activity, view: View, onSave: (MaterialDialog) -> Unit, onRemove: (MaterialDialog) -> Unit) =
        ownStream(activity, view, R.string.dialog_own_edit_title, onSave, onRemove)

    /** The order is saved however the dialog closes. */
    fun showReorder(activity: Activity, list: RecyclerView, onClosed: () -> Unit) {
        MaterialDialog(activity).show {
            title(R.string.dialog_reorder_title)
            customView(view = list)
            positiveButton(android.R.string.ok)
            // onDismiss fires for OK, back and a tap outside alike, which is how every way of
            // closing reaches onClosed.
            onDismiss { onClosed() }
        }
    }

    fun showSupport(activity: Activity) {
        MaterialDialog(activity).show {
            title(R.string.support_title)
            message(R.string.support_message)
            positiveButton(R.string.support_rate) {
                // The app link text is parsed into a Uri, and ACTION_VIEW lets the system pick
                // what opens it.
                activity.startActivity(Intent(Intent.ACTION_VIEW, StreamUrlResolver.getAppLink(activity).toUri()))
            }
            negativeButton(android.R.string.cancel)
        }
    }

    fun showProviders(activity: Activity, list: RecyclerView) {
        MaterialDialog(activity).show {
            title(R.string.providers_title)
            customView(view = list)
            positiveButton(android.R.string.ok)
        }
    }

    /**
     * The positions match AudioFocusAction's stored codes: the second option reports 1, which
     * fromIndex reads as stop.
     */
    fun showAudioFocus(activity: Activity, options: MutableList<String>, selected: Int, onSelect: (Int) -> Unit) =
        singleChoice(activity, R.string.audio_focus_title, options, selected, onSelect)

    fun showBufferSizes(activity: Activity, sizes: MutableList<String>, selected: Int, onSelect: (Int) -> Unit) =
        singleChoice(activity, R.string.buffer_size_title, sizes, selected, onSelect)
}
