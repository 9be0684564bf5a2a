/*
 * Holds composable values as properties of one object, so each lambda is built once when the
 * object initialises and the same instance is handed to the form on every recomposition rather
 * than a new lambda each time.
 */
package me.didit.sdk.features.kyb.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// The placeholder texts of the company form's fields, then the date picker's OK and Cancel labels.
internal object ComposableSingletonsCompanyFormFields {
  /**
   * Each of these fourteen properties takes no receiver and only stores a reference to a
   * composable function, so it fits wherever a plain composable slot is expected.
   */
  internal val lambda_1: @Composable () -> Unit =
    CompanyFormFieldsCompanyNamePlaceholder

  internal val lambda_2: @Composable () -> Unit =
    CompanyFormFieldsAlternativeNamesPlaceholder

  internal val lambda_3: @Composable () -> Unit =
    CompanyFormFieldsRegistrationNumberPlaceholder

  internal val lambda_4: @Composable () -> Unit =
    CompanyFormFieldsTaxNumberPlaceholder

  internal val lambda_5: @Composable () -> Unit =
    CompanyFormFieldsCompanyTypePlaceholder

  internal val lambda_6: @Composable () -> Unit =
    CompanyFormFieldsLegalEntityIdentifierPlaceholder

  internal val lambda_7: @Composable () -> Unit =
    CompanyFormFieldsLocationOfRegistrationPlaceholder

  internal val lambda_8: @Composable () -> Unit =
    CompanyFormFieldsLegalAddressPlaceholder

  internal val lambda_9: @Composable () -> Unit =
    CompanyFormFieldsNatureOfBusinessPlaceholder

  internal val lambda_10: @Composable () -> Unit =
    CompanyFormFieldsCapitalAmountPlaceholder

  internal val lambda_11: @Composable () -> Unit =
    CompanyFormFieldsWebsitePlaceholder

  internal val lambda_12: @Composable () -> Unit =
    CompanyFormFieldsEmailPlaceholder

  internal val lambda_13: @Composable () -> Unit =
    CompanyFormFieldsPhonePlaceholder

  internal val lambda_14: @Composable () -> Unit =
    CompanyFormFieldsControlSchemePlaceholder

  /**
   * These last two carry a RowScope receiver, so they fit only slots typed as RowScope content,
   * such as a Material3 button's content, and cannot be swapped with the receiverless placeholders
   * above.
   */
  internal val lambda_15: @Composable RowScope.() -> Unit =
    CompanyFormFieldsOkButtonLabel

  internal val lambda_16: @Composable RowScope.() -> Unit =
    CompanyFormFieldsCancelButtonLabel
}
