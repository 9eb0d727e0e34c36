/*
 * Gives fragments a fixed setup hook that runs after their view is built, calling init() and then
 * initView().
 */
package com.sytavo.boomerang.base

import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment

/**
 * Runs init() and then initView() once the fragment's view exists, so both may look up views.
 */
abstract class BaseFragment : Fragment() {

    abstract fun init()

    abstract fun initView()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // onViewCreated runs on every view creation, so a fragment rebuilt from the back stack
        // repeats both steps.
        init()
        initView()
    }
}
