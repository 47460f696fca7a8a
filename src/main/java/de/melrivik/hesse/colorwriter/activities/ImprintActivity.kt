/*
 * Shows the imprint. It loads English HTML from a raw resource, or the German version when the
 * default locale's language is "de". It renders the text with clickable links and finishes with
 * RESULT_OK when the exit icon is tapped.
 */
package de.melrivik.hesse.colorwriter.activities

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.widget.ImageView
import android.widget.TextView

import de.melrivik.hesse.colorwriter.R

import java.util.Locale

class ImprintActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_imprint)

        // Read completely into one string, and the reader is closed by use. A German locale
        // replaces the text, so the English resource is read in every case.
        var imprintString = resources.openRawResource(R.raw.imprint_raw_en).bufferedReader().use { it.readText() }
        val locale = Locale.getDefault()
        if (locale.language == "de") {
            imprintString = resources.openRawResource(R.raw.imprint_raw).bufferedReader().use { it.readText() }
        }

        // Without this movement method, links in the rendered text would not react to taps.
        findViewById<TextView>(R.id.textview_imprint).movementMethod = LinkMovementMethod.getInstance()
        // The mode-flag overload exists from API level N. Earlier versions fall back to the
        // one-argument call.
        findViewById<TextView>(R.id.textview_imprint).text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(imprintString, Html.FROM_HTML_MODE_COMPACT)
        } else {
            Html.fromHtml(imprintString)
        }

        findViewById<ImageView>(R.id.activity_imprint_exit).setOnClickListener {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }


}
