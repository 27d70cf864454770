/*
 * Gives fragments that draw only Compose content.
 */
package com.elvarex.cloudstream3.utils

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.elvarex.cloudstream4.compose.Screen
import com.elvarex.cloudstream4.compose.createComposeView

/** A fragment whose view is its Compose [Content], themed by createComposeView. */
abstract class BaseComposeFragment : Fragment(), Screen {
    /**
     * Subclasses implement only Content; createComposeView builds the view from it on every
     * onCreateView.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = createComposeView(inflater, container, savedInstanceState)
}
