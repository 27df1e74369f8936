package com.taldetor.app.core

import android.content.Context
import android.util.AttributeSet
import android.view.View

/** The background layer behind the Signup and Verify screens: a plain view. */
class AuroraView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs)
