/*
 * Builds the decoration box for the company name's text field, returned as a composable lambda
 * that wraps the field it is given. It draws a 2 dp border in surface2 at inputAlpha over a
 * surface2 fill with the button corner radius, and shows the placeholder while the name is empty.
 * Reading companyNameDelegate.value inside the lambda makes the placeholder recompose as the name
 * changes.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

// The decoration box of the company name field: border, background and the placeholder while it is empty.
internal fun CompanySearchScreenCompanyNameDecorationBox(
    inputAlpha: Float,
    companyNameDelegate: MutableState<String>
): @Composable (@Composable () -> Unit) -> Unit = { innerTextField ->
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .border(
                    2.dp,
                    ThemeManager.surface2.copy(alpha = inputAlpha),
                    RoundedCornerShape(ThemeManager.radiusButton)
                )
                .clip(RoundedCornerShape(ThemeManager.radiusButton))
                .background(ThemeManager.surface2)
                .padding(16.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            // Placeholder shown while the company name is empty
            if (companyNameDelegate.value.isEmpty()) {
                // Placeholder alpha is half of inputAlpha: 0.8 gives 0.4.
                Text(
                    text = stringResource(R.string.kyb_search_company_name_placeholder),
                    color = ThemeManager.pillText.copy(alpha = inputAlpha * 0.5f),
                    style = DiditTypography.body
                )
            }
            // Called after the placeholder, so the typed text draws over it; a decoration box has
            // to call innerTextField exactly once.
            innerTextField()
        }
    }
