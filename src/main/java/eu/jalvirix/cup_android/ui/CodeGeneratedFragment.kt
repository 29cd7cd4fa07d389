/*
 * Shows a code and a button that cancels the request. create() stores the code in the arguments,
 * onCreate reads it into mCode, and onCreateView writes it to the text view. The parent fragment
 * must implement CancelRequest, since onAttach throws otherwise, and a tap on the cancel button
 * calls its onCancelRequested.
 */
package eu.jalvirix.cup_android.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cnhi.sitemanager.R
import eu.jalvirix.cup_android.ViewIds
import eu.jalvirix.cup_android.ui.widgets.CupButton

/**
 * Fragment showing a generated code, with a button to cancel the request.
 */
class CodeGeneratedFragment : BaseFragment() {

    /**
     * Set in onAttach from the parent fragment, so the click handler reaches the parent, not the
     * activity.
     */
    private var listener: CancelRequest? = null

    private lateinit var mCode: String

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (parentFragment is CancelRequest) {
            listener = parentFragment as CancelRequest
        } else {
            throw RuntimeException("$context must implement StartProgress")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // A missing key or null value shows "--"; mCode is assigned only when arguments exist,
            // which create() guarantees.
            mCode = it.getString(ARG_GENERATED_CODE) ?: "--"
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_ras_code_generated, container, false)
        view.findViewById<TextView>(ViewIds.code).apply { text = mCode }
        // The safe call means a tap after the listener is gone does nothing.
        view.findViewById<CupButton>(ViewIds.cancel_request).setOnClickListener {
            listener?.onCancelRequested()
        }
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    interface CancelRequest {
        fun onCancelRequested()
    }

    companion object CodeGeneratedFactory {
        private const val ARG_GENERATED_CODE = "CodeGeneratedFragment.ARG_GENERATED_CODE"

        /**
         * The only way the code reaches the fragment, through the arguments, so it is kept when
         * the system recreates the fragment.
         */
        fun create(code: String): CodeGeneratedFragment {
            return CodeGeneratedFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_GENERATED_CODE, code)
                }
            }
        }
    }
}
