/*
 * Shows one non-cancelable progress dialog with a message and closes it; showProgress replaces any
 * earlier dialog, and dismissProgress clears the reference once it dismisses one.
 */
package com.privolor.keyboard.theme.ui.view

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.privolor.keyboard.theme.piratesanimatedkeyboard.R

class ProgressDialogHelper(private val context: Context) {
    private var dialog: Dialog? = null

    fun showProgress(message: String) {
        // Dismissing the previous dialog first keeps at most one dialog per helper on screen.
        if (dialog != null) {
            dialog?.dismiss()
            dialog = null
        }
        dialog = Dialog(context)
        dialog?.window?.setBackgroundDrawable(
            ContextCompat.getDrawable(
                context,
                R.drawable.bg_contact_transparent_rounded_lightgray_stroke_rect
            )
        )
        dialog?.setContentView(R.layout.custom_progress)
        val progressMessage = dialog?.findViewById<View>(R.id.progressMessage) as TextView
        progressMessage.text = message
        // Back presses and outside taps cannot close it, so only dismissProgress does.
        dialog?.setCancelable(false)
        try {
            // A failure from show() is printed and swallowed, so callers get no error.
            dialog?.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun dismissProgress() {
        dialog?.let {
            try {
                // A dialog that is not showing keeps its reference until the next showProgress
                // replaces it.
                if (it.isShowing) {
                    it.dismiss()
                    dialog = null
                }
            } catch (e: Exception) {
            }
        }
    }
}
