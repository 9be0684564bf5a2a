package me.didit.sdk.features.documentai.ui

import me.didit.sdk.models.session.DocumentAiField

internal object DocumentAiStepViewDocumentAiStepViewClosure2x1x3x2 : Function1<DocumentAiField, CharSequence> {
    override fun invoke(it: DocumentAiField): CharSequence {
        return it.name
    }
}
