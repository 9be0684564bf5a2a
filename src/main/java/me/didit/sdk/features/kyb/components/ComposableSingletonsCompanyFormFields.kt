package me.didit.sdk.features.kyb.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// The placeholder texts of the company form's fields, then the date picker's OK and Cancel labels.
internal object ComposableSingletonsCompanyFormFields {
  internal val lambda_1: @Composable () -> Unit =
    ComposableSingletonsCompanyFormFieldsKtClosure

  internal val lambda_2: @Composable () -> Unit =
    ComposableSingletonsCompanyFormFieldsKtClosure9

  internal val lambda_3: @Composable () -> Unit =
    ComposableSingletonsCompanyFormFieldsKtClosure10

  internal val lambda_4: @Composable () -> Unit =
    ComposableSingletonsCompanyFormFieldsKtClosure11

  internal val lambda_5: @Composable () -> Unit =
    ComposableSingletonsCompanyFormFieldsKtClosure12

  internal val lambda_6: @Composable () -> Unit =
    ComposableSingletonsCompanyFormFieldsKtClosure13

  internal val lambda_7: @Composable () -> Unit =
    ComposableSingletonsCompanyFormFieldsKtClosure14

  internal val lambda_8: @Composable () -> Unit =
    ComposableSingletonsCompanyFormFieldsKtClosure15

  internal val lambda_9: @Composable () -> Unit =
    ComposableSingletonsCompanyFormFieldsKtClosure16

  internal val lambda_10: @Composable () -> Unit =
    ComposableSingletonsCompanyFormFieldsKtClosure2

  internal val lambda_11: @Composable () -> Unit =
    ComposableSingletonsCompanyFormFieldsKtClosure3

  internal val lambda_12: @Composable () -> Unit =
    ComposableSingletonsCompanyFormFieldsKtClosure4

  internal val lambda_13: @Composable () -> Unit =
    ComposableSingletonsCompanyFormFieldsKtClosure5

  internal val lambda_14: @Composable () -> Unit =
    ComposableSingletonsCompanyFormFieldsKtClosure6

  internal val lambda_15: @Composable RowScope.() -> Unit =
    ComposableSingletonsCompanyFormFieldsKtClosure7

  internal val lambda_16: @Composable RowScope.() -> Unit =
    ComposableSingletonsCompanyFormFieldsKtClosure8
}
