/*
 * Fragment base that holds a view model and talks to its host through FragmentListener, kept from
 * onAttach until onDetach. Back presses pop this fragment's child back stack.
 */
package eu.jalvirix.cup_android.ui

import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import eu.jalvirix.cup_android.view_model.BaseViewModel

/**
 * [BaseFragment] that holds a view model of type [T] and requires its host context to
 * implement [FragmentListener].
 */
open class ViewModelFragment<T : BaseViewModel> : BaseFragment(), BaseFragment.BackHandler {

    interface FragmentListener {
        fun onRequest(id: Int)
        fun onFragmentAttached(fragment: Fragment)
    }

    private var listener: FragmentListener? = null

    /**
     * Lateinit, so each subclass must assign it before first use or the access throws.
     */
    protected lateinit var mViewModel: T

    protected fun getListener(): FragmentListener? {
        // Returns null before attach and after detach.
        return listener
    }

    override fun onBackPressed(): Boolean {
        // Returns true only if the child back stack had an entry to pop, so false lets the caller
        // handle the press.
        return childFragmentManager.popBackStackImmediate()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is FragmentListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so the fragment holds no reference to the host context after detaching.
        listener = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
