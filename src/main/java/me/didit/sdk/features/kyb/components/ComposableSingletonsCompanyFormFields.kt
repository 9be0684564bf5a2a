package me.didit.sdk.features.kyb.components

import L0.g_2

// Each content lambda is wrapped together with its fixed composition key.
internal object `ComposableSingletons$CompanyFormFieldsKt` {
  internal val lambda_1: Function2<*, *, *> =
    g_2(942235315, CompanyFormFieldsLambda1, false)

  internal val lambda_2: Function2<*, *, *> =
    g_2(-366604822, CompanyFormFieldsLambda9, false)

  internal val lambda_3: Function2<*, *, *> =
    g_2(-2125964693, CompanyFormFieldsLambda10, false)

  internal val lambda_4: Function2<*, *, *> =
    g_2(409642732, CompanyFormFieldsLambda11, false)

  internal val lambda_5: Function2<*, *, *> =
    g_2(1185890286, CompanyFormFieldsLambda12, false)

  internal val lambda_6: Function2<*, *, *> =
    g_2(-2027447602, CompanyFormFieldsLambda13, false)

  internal val lambda_7: Function2<*, *, *> =
    g_2(-573469585, CompanyFormFieldsLambda14, false)

  internal val lambda_8: Function2<*, *, *> =
    g_2(1962137840, CompanyFormFieldsLambda15, false)

  internal val lambda_9: Function2<*, *, *> =
    g_2(202777969, CompanyFormFieldsLambda16, false)

  internal val lambda_10: Function2<*, *, *> =
    g_2(833808910, CompanyFormFieldsLambda2, false)

  internal val lambda_11: Function2<*, *, *> =
    g_2(-925550961, CompanyFormFieldsLambda3, false)

  internal val lambda_12: Function2<*, *, *> =
    g_2(162003910, CompanyFormFieldsLambda4, false)

  internal val lambda_13: Function2<*, *, *> =
    g_2(883065494, CompanyFormFieldsLambda5, false)

  internal val lambda_14: Function2<*, *, *> =
    g_2(-1770183600, CompanyFormFieldsLambda6, false)

  internal val lambda_15: Function3<*, *, *, *> =
    g_2(1191576817, CompanyFormFieldsLambda7, false)

  internal val lambda_16: Function3<*, *, *, *> =
    g_2(-83346829, CompanyFormFieldsLambda8, false)
}
