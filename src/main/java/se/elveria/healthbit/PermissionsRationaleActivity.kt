/*
 * Builds its whole screen in code, with no layout resources: a padded, start-aligned TextView
 * holding a fixed privacy statement, wrapped in a ScrollView that becomes the content view.
 */
package se.elveria.healthbit

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.widget.ScrollView
import android.widget.TextView

/**
 * Shows a plain-text privacy rationale for the Health Connect permissions.
 */
class PermissionsRationaleActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val textView = TextView(this).apply {
            // Padding is given in dp, scaled by the display density.
            val dp = resources.displayMetrics.density
            // At density 2.0 the left and right padding is 96 px, the top 128 px and the bottom 96
            // px; toInt truncates any fractional pixel.
            setPadding((48 * dp).toInt(), (64 * dp).toInt(), (48 * dp).toInt(), (48 * dp).toInt())
            // This setter takes scaled sp units, so the text follows the user's font size.
            textSize = 16f
            gravity = Gravity.START
            text = buildString {
                append("healthbit — privacy\n\n")
                append("healthbit reads your step count and reads/writes nutrition ")
                append("entries via Health Connect, only on this device. ")
                append("Your health data is not uploaded, shared, or sent anywhere. ")
                append("It stays on your phone and is used solely to display and log ")
                append("your own activity inside this app.")
            }
        }

        // A ScrollView holds one direct child, so the text can scroll when it is taller than the
        // screen.
        val scrollView = ScrollView(this).apply {
            addView(textView)
        }

        setContentView(scrollView)
    }
}
