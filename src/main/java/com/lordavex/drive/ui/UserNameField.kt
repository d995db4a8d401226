/*
 * Shows an optional name entry for the greeting and saves each edit as it happens. The field's
 * text state is seeded once by calling UserProfile.load and then reading UserProfile.name.value.
 * The result of load itself is not used. Every change is trimmed, stored in that state and passed
 * to UserProfile.set, so nothing else has to trigger a save. Colours come from the LocalAmni
 * composition local.
 */
package com.lordavex.drive.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lordavex.drive.profile.UserProfile

/** Optional "YOUR NAME" field for the greeting. Leave it blank for a plain
 *  "Good morning". Saves as you type, so there's no button to miss. */
@Composable
fun UserNameField(modifier: Modifier = Modifier) {
    // c supplies the dim, ink, acc, panel2 and line colours used below.
    val c = LocalAmni.current
    val ctx = LocalContext.current
    // remember has no keys, so this read runs only on first composition; later changes to
    // UserProfile.name made elsewhere do not reach the field.
    var name by remember { mutableStateOf(UserProfile.load(ctx).let { UserProfile.name.value }) }
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Text("YOUR NAME (FOR THE GREETING · OPTIONAL)",
            color = c.dim, fontSize = 9.5.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
        // Input is cut to its first 24 characters before it is shown or saved, so pasting 30
        // characters keeps and stores 24. Clearing the field saves an empty string. The hint text
        // appears only while name is empty, and inner() is drawn after it.
        BasicTextField(
            value = name,
            onValueChange = {
                name = it.take(24)
                UserProfile.set(ctx, name)   // saves as you type
            },
            singleLine = true, enabled = true,
            textStyle = TextStyle(color = c.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
            cursorBrush = SolidColor(c.acc),
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words),
            modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp)
                .clip(RoundedCornerShape(10.dp)).background(c.panel2)
                .border(1.dp, c.line, RoundedCornerShape(10.dp))
                .padding(horizontal = 12.dp, vertical = 11.dp),
            decorationBox = { inner ->
                if (name.isEmpty()) Text("Leave blank for just \"Good morning\"",
                    color = c.dim, fontSize = 14.sp)
                inner()
            },
        )
    }
}
