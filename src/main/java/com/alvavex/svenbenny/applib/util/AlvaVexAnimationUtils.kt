package com.alvavex.svenbenny.applib.util

import android.animation.Animator
import android.animation.ObjectAnimator
import android.view.View
import android.widget.ProgressBar

object AlvaVexAnimationUtils {

    @JvmStatic
    fun animateFadeOut(view: View, duration: Long, listener: Animator.AnimatorListener?) {
        view.animate().alpha(0f).setDuration(duration).setListener(listener).start()
    }

    @JvmStatic
    fun createProgressAnimator(progressBar: ProgressBar, value: Int, duration: Number): Animator {
        val animator = ObjectAnimator.ofInt(progressBar, "progress", value)
        animator.duration = duration.toLong()
        return animator
    }
}
