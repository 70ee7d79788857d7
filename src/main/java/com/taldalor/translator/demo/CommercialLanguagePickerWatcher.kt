/*
 * Forwards every edit of the search field to MainActivity.showCommercialLanguagePickerRender,
 * passing the same layout, ordered code list, activity, pending-code holder and search field each
 * time, plus the new query text; only afterTextChanged does any work.
 */
package com.taldalor.translator.demo

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

// Re-renders the commercial language picker list whenever the search text changes.
class CommercialLanguagePickerWatcher(
    private val layout: LinearLayout,
    private val orderedCodes: List<String>,
    private val activity: MainActivity,
    private val pendingCode: Ref.ObjectRef<String>,
    private val search: EditText,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    /**
     * A null Editable is passed as an empty query, not as null.
     */
    override fun afterTextChanged(s: Editable?) {
        MainActivity.showCommercialLanguagePickerRender(
            layout,
            orderedCodes,
            activity,
            pendingCode,
            search,
            s?.toString().orEmpty(),
        )
    }
}
