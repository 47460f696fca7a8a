/*
 * Shows a splash layout for two seconds on a background thread, then opens MenuActivity unless the
 * starting intent set isAlreadyLaunched, and finishes itself in both cases.
 */
package de.melrivik.hesse.colorwriter.activities

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log

import de.melrivik.hesse.colorwriter.R

class LaunchScreenActivity : AppCompatActivity() {

    var isAlreadyLaunched: Boolean = false



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launch_screen)

        // Without an action bar the !! throws, and the exception is only logged so the splash
        // still shows.
        try {
            supportActionBar!!.hide()
        } catch (e: NullPointerException) {
            Log.e("Launchscreen", e.toString())
        }

        // A missing extra reads as false, so a plain launch goes on to the menu.
        this.isAlreadyLaunched = intent.getBooleanExtra("isAlreadyLaunched", false)

        val launcher = MainLauncher()
        launcher.start()
    }


    private inner class MainLauncher : Thread() {
        override fun run() {
            try {
                Thread.sleep(2000)
            } catch (e: Exception) {
            }

            if(!isAlreadyLaunched){
                val intent = Intent(this@LaunchScreenActivity, MenuActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                startActivity(intent)
            }

            this@LaunchScreenActivity.finish()
        }
    }
}
