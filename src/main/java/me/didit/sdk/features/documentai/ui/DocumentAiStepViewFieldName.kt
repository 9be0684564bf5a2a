/*
 * Maps a DocumentAiField to its name, which fits joinToString-style transforms that expect a
 * CharSequence.
 */
package me.didit.sdk.features.documentai.ui

import me.didit.sdk.models.session.DocumentAiField

internal object DocumentAiStepViewFieldName : Function1<DocumentAiField, CharSequence> {
    override fun invoke(it: DocumentAiField): CharSequence {
        return it.name
    }
}
