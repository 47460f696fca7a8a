/*
 * Shows the terms text with clickable links and closes with RESULT_OK when the exit image is
 * tapped.
 */
package de.melrivik.hesse.colorwriter.activities

import android.app.Activity
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.widget.ImageView
import android.widget.TextView

import de.melrivik.hesse.colorwriter.R

class TOSActivity: BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tos)

        // Without a LinkMovementMethod, links in the text would display but not respond to taps.
        findViewById<TextView>(R.id.textview_tos).movementMethod = LinkMovementMethod.getInstance()

        findViewById<ImageView>(R.id.activity_tos_exit).setOnClickListener {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

}
