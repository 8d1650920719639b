/*
 * Called with the tapped FAQ question and its position in the list.
 */
package com.dalnovo.inf;

import com.dalnovo.model.StatuModel.Fqa;

public interface FqaItemOnclick {
    void fqaOnclick(Fqa faq, int position);
}
