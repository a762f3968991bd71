/*
 * Defines one object whose fields hold composable lambdas, each built once through b.b with false
 * as its second argument and a fixed integer key that matches the number in the field name. Every
 * lambda runs the same steps. It records a source string with i.d and tests bits of its changed
 * argument through composer.F. It then either calls e1.b with a label or calls composer.C instead.
 * Most labels are R.string resources resolved with androidx.compose.ui.res.b.c using the lambda's
 * own composer. Only the Function4 field uses parameters of its own, and it builds a nested lambda
 * on each call.
 */
package com.obbelia.frittenfax.ui

import androidx.compose.foundation.layout.l0
import androidx.compose.foundation.layout.q0
import androidx.compose.material3.e1
import androidx.compose.material3.y
import androidx.compose.runtime.g
import androidx.compose.runtime.i
import androidx.compose.runtime.internal.b

import com.obbelia.frittenfax.R

// Cached composable lambdas used by InboxScreen.
internal object `ComposableSingletons$InboxScreenKt` {
  /**
   * The field name writes the key -1129255735 with an underscore in place of the minus sign. The
   * same key is passed to i.h below, so both calls carry one identifier for this lambda. The q0
   * parameter is never read.
   */
  internal val `lambda$_1129255735`: Function3<q0, g, Int, Unit> =
      b.b(
          -1129255735,
          false,
          { _: q0, composer: g, changed: Int ->
            i.d(composer,
                "C177@9190L41,177@9185L47:InboxScreen.kt#uhkhtw")
            // With mask 17, the first argument to composer.F is false only when bit 16 of changed
            // is set and bit 1 is clear. For example, changed = 16 gives 16 != 16, which is false,
            // while changed = 17 or 0 gives true. The low bit is also passed on separately as the
            // second argument.
            if (composer.F((changed and 17 != 16), changed and 1)) {
              // i.h before the body and i.g after it each run only when i.c() returns true at that
              // point.
              if (i.c()) {
                i.h(-1129255735, changed, -1,
                    "com.obbelia.frittenfax.ui.ComposableSingletons${'$'}InboxScreenKt.lambda${'$'}-1129255735.<anonymous> (InboxScreen.kt:177)")
              }
              // Resolves reply_replace_ok and passes it to e1.b with seventeen null, zero or false
              // values. The trailing 0, 0 and 262142 are the same in every plain-label call in
              // this object.
              e1.b(
                  androidx.compose.ui.res.b.c(R.string.reply_replace_ok, composer, 0),
                  null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                  composer,
                  0,
                  0,
                  262142
              )
              if (i.c()) {
                i.g()
              }
            } else {
              // Reached when composer.F returns false; in that case neither the resource lookup
              // nor e1.b is performed.
              composer.C()
            }
          },
      ) as Function3<q0, g, Int, Unit>

  /**
   * Same shape as the field above: it ignores its q0 parameter, tests changed against 17 and 16,
   * and shows the cancel string.
   */
  internal val `lambda$1035777099`: Function3<q0, g, Int, Unit> =
      b.b(
          1035777099,
          false,
          { _: q0, composer: g, changed: Int ->
            i.d(composer,
                "C178@9316L31,178@9311L37:InboxScreen.kt#uhkhtw")
            // Identical bit test to the reply_replace_ok lambda, applied to this lambda's own
            // changed value.
            if (composer.F((changed and 17 != 16), changed and 1)) {
              if (i.c()) {
                i.h(1035777099, changed, -1,
                    "com.obbelia.frittenfax.ui.ComposableSingletons${'$'}InboxScreenKt.lambda${'$'}1035777099.<anonymous> (InboxScreen.kt:178)")
              }
              e1.b(
                  androidx.compose.ui.res.b.c(R.string.cancel, composer, 0),
                  null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                  composer,
                  0,
                  0,
                  262142
              )
              if (i.c()) {
                i.g()
              }
            } else {
              composer.C()
            }
          },
      ) as Function3<q0, g, Int, Unit>

  /**
   * Function2 form with no leading parameter: the lambda receives only the composer and changed,
   * and it shows reply_replace_title.
   */
  internal val `lambda$_1829211248`: Function2<g, Int, Unit> =
      b.b(
          -1829211248,
          false,
          { composer: g, changed: Int ->
            i.d(composer,
                "C175@8975L44,175@8970L50:InboxScreen.kt#uhkhtw")
            // Mask 3 keeps bits 1 and 2. Changed = 2 makes the first argument false, while 0, 1 or
            // 3 make it true, so only one pattern of these two bits leads to the else branch.
            if (composer.F((changed and 3 != 2), changed and 1)) {
              if (i.c()) {
                i.h(-1829211248, changed, -1,
                    "com.obbelia.frittenfax.ui.ComposableSingletons${'$'}InboxScreenKt.lambda${'$'}-1829211248.<anonymous> (InboxScreen.kt:175)")
              }
              e1.b(
                  androidx.compose.ui.res.b.c(R.string.reply_replace_title, composer, 0),
                  null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                  composer,
                  0,
                  0,
                  262142
              )
              if (i.c()) {
                i.g()
              }
            } else {
              // With the body skipped, composer.C is the only call made after i.d.
              composer.C()
            }
          },
      ) as Function2<g, Int, Unit>

  /**
   * Function2 lambda with key 1400788817 that shows the reply_replace_text resource; it has the
   * same flags and mask as the title lambda.
   */
  internal val `lambda$1400788817`: Function2<g, Int, Unit> =
      b.b(
          1400788817,
          false,
          { composer: g, changed: Int ->
            i.d(composer,
                "C176@9050L43,176@9045L49:InboxScreen.kt#uhkhtw")
            if (composer.F((changed and 3 != 2), changed and 1)) {
              if (i.c()) {
                i.h(1400788817, changed, -1,
                    "com.obbelia.frittenfax.ui.ComposableSingletons${'$'}InboxScreenKt.lambda${'$'}1400788817.<anonymous> (InboxScreen.kt:176)")
              }
              e1.b(
                  androidx.compose.ui.res.b.c(R.string.reply_replace_text, composer, 0),
                  null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                  composer,
                  0,
                  0,
                  262142
              )
              if (i.c()) {
                i.g()
              }
            } else {
              composer.C()
            }
          },
      ) as Function2<g, Int, Unit>

  /**
   * Function2 lambda that shows search_hint. Its key is negative, hence the underscore in the
   * name.
   */
  internal val `lambda$_63643327`: Function2<g, Int, Unit> =
      b.b(
          -63643327,
          false,
          { composer: g, changed: Int ->
            i.d(composer,
                "C264@13694L36,264@13689L42:InboxScreen.kt#uhkhtw")
            // Same 3-versus-2 test as the other Function2 lambdas; it must read changed before any
            // resource lookup happens.
            if (composer.F((changed and 3 != 2), changed and 1)) {
              if (i.c()) {
                i.h(-63643327, changed, -1,
                    "com.obbelia.frittenfax.ui.ComposableSingletons${'$'}InboxScreenKt.lambda${'$'}-63643327.<anonymous> (InboxScreen.kt:264)")
              }
              e1.b(
                  androidx.compose.ui.res.b.c(R.string.search_hint, composer, 0),
                  null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                  composer,
                  0,
                  0,
                  262142
              )
              if (i.c()) {
                i.g()
              }
            } else {
              composer.C()
            }
          },
      ) as Function2<g, Int, Unit>

  /**
   * Function2 lambda showing filter_all; apart from key and resource, it matches the search_hint
   * field.
   */
  internal val `lambda$_7236190`: Function2<g, Int, Unit> =
      b.b(
          -7236190,
          false,
          { composer: g, changed: Int ->
            i.d(composer,
                "C293@15755L35,293@15750L41:InboxScreen.kt#uhkhtw")
            if (composer.F((changed and 3 != 2), changed and 1)) {
              if (i.c()) {
                i.h(-7236190, changed, -1,
                    "com.obbelia.frittenfax.ui.ComposableSingletons${'$'}InboxScreenKt.lambda${'$'}-7236190.<anonymous> (InboxScreen.kt:293)")
              }
              e1.b(
                  androidx.compose.ui.res.b.c(R.string.filter_all, composer, 0),
                  null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                  composer,
                  0,
                  0,
                  262142
              )
              if (i.c()) {
                i.g()
              }
            } else {
              composer.C()
            }
          },
      ) as Function2<g, Int, Unit>

  /**
   * Function2 lambda showing filter_week with key 1651983898.
   */
  internal val `lambda$1651983898`: Function2<g, Int, Unit> =
      b.b(
          1651983898,
          false,
          { composer: g, changed: Int ->
            i.d(composer,
                "C295@16043L36,295@16038L42:InboxScreen.kt#uhkhtw")
            if (composer.F((changed and 3 != 2), changed and 1)) {
              if (i.c()) {
                i.h(1651983898, changed, -1,
                    "com.obbelia.frittenfax.ui.ComposableSingletons${'$'}InboxScreenKt.lambda${'$'}1651983898.<anonymous> (InboxScreen.kt:295)")
              }
              e1.b(
                  androidx.compose.ui.res.b.c(R.string.filter_week, composer, 0),
                  null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                  composer,
                  0,
                  0,
                  262142
              )
              if (i.c()) {
                i.g()
              }
            } else {
              composer.C()
            }
          },
      ) as Function2<g, Int, Unit>

  /**
   * Function2 lambda showing inbox_filter_pc with the negative key -1115176076.
   */
  internal val `lambda$_1115176076`: Function2<g, Int, Unit> =
      b.b(
          -1115176076,
          false,
          { composer: g, changed: Int ->
            i.d(composer,
                "C301@16644L40,301@16639L46:InboxScreen.kt#uhkhtw")
            if (composer.F((changed and 3 != 2), changed and 1)) {
              if (i.c()) {
                i.h(-1115176076, changed, -1,
                    "com.obbelia.frittenfax.ui.ComposableSingletons${'$'}InboxScreenKt.lambda${'$'}-1115176076.<anonymous> (InboxScreen.kt:301)")
              }
              e1.b(
                  androidx.compose.ui.res.b.c(R.string.inbox_filter_pc, composer, 0),
                  null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                  composer,
                  0,
                  0,
                  262142
              )
              if (i.c()) {
                i.g()
              }
            } else {
              composer.C()
            }
          },
      ) as Function2<g, Int, Unit>

  /**
   * Function3 lambda like the first two, but its e1.b call fills the seventh argument from
   * androidx.compose.ui.text.font.g.j.a() instead of null.
   */
  internal val `lambda$1028669437`: Function3<q0, g, Int, Unit> =
      b.b(
          1028669437,
          false,
          { _: q0, composer: g, changed: Int ->
            i.d(composer,
                "C431@24315L32,431@24310L68:InboxScreen.kt#uhkhtw")
            if (composer.F((changed and 17 != 16), changed and 1)) {
              if (i.c()) {
                i.h(1028669437, changed, -1,
                    "com.obbelia.frittenfax.ui.ComposableSingletons${'$'}InboxScreenKt.lambda${'$'}1028669437.<anonymous> (InboxScreen.kt:431)")
              }
              // Compared with the plain calls, the flags argument becomes 1572864 and the last
              // argument becomes 262078. That is 262142 minus 64, the bit at zero-based position
              // 6, which lines up with the seventh argument that now has a value.
              e1.b(
                  androidx.compose.ui.res.b.c(R.string.fu_done, composer, 0),
                  null, 0L, null, 0L, null,
                  androidx.compose.ui.text.font.g.j.a(),
                  null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                  composer,
                  1572864,
                  0,
                  262078
              )
              if (i.c()) {
                i.g()
              }
            } else {
              composer.C()
            }
          },
      ) as Function3<q0, g, Int, Unit>

  // Text button showing the string resource given as label.
  internal val `lambda$1247376674`: Function4<Int, Function0<Unit>, g, Int, Unit> =
      b.b(
          1247376674,
          false,
          { label: Int, onClick: Function0<Unit>, composer: g, changed: Int ->
            var dirty: Int = changed
            // The source string names both parameters. The dirty copy of changed collects the bits
            // computed below and is used in place of changed from here on.
            i.d(composer,
                "CN(label,onClick)443@25279L113,443@25198L194:InboxScreen.kt#uhkhtw")
            // Bits 2 and 4 carry the label's state. Only when both are clear does
            // composer.i(label) decide, adding 4 on true or 2 on false. For example, changed = 4
            // skips the call and keeps 4.
            if ((changed and 6) == 0) {
              dirty = dirty or (if (composer.i(label)) 4 else 2)
            }
            // Same step for onClick in bits 16 and 32: composer.l(onClick) adds 32 on true or 16
            // on false. So a changed of 0 can become, for example, 4 or 32, which is 36.
            if ((changed and 48) == 0) {
              dirty = dirty or (if (composer.l(onClick)) 32 else 16)
            }
            // Mask 147 covers bits 1, 2, 16 and 128. The first argument is false only when bits 2,
            // 16 and 128 are set and bit 1 is clear, as with exactly 146. Other values such as 36
            // give true.
            if (composer.F((dirty and 147 != 146), dirty and 1)) {
              if (i.c()) {
                i.h(1247376674, dirty, -1,
                    "com.obbelia.frittenfax.ui.ComposableSingletons${'$'}InboxScreenKt.lambda${'$'}1247376674.<anonymous> (InboxScreen.kt:443)")
              }
              // The nested lambda reads label from this call, so it is built here through b.c with
              // the composer and 54 rather than stored as a field. The final flags are computed as
              // ((dirty shr 3) and 14), which moves onClick's 16 or 32 down to 2 or 4; for
              // example, 36 shr 3 = 4 and 4 and 14 = 4. That value is then ORed with 0x30c00000,
              // and 382 follows it.
              androidx.compose.material3.g.d(
                  onClick,
                  null,
                  false,
                  null,
                  null,
                  null,
                  null,
                  l0.c(
                      androidx.compose.ui.unit.f.c(8.0f),
                      0f,
                      2,
                      null
                  ),
                  null,
                  b.c(
                      44142533,
                      true,
                      { _: q0, innerComposer: g, innerChanged: Int ->
                        i.d(innerComposer,
                            "C444@25314L21,444@25309L57:InboxScreen.kt#uhkhtw")
                        // Tests innerChanged from the nested call, not the outer dirty value, so
                        // the two bodies can be skipped independently.
                        if (innerComposer.F((innerChanged and 17 != 16), innerChanged and 1)) {
                          if (i.c()) {
                            i.h(44142533, innerChanged, -1,
                                "com.obbelia.frittenfax.ui.ComposableSingletons${'$'}InboxScreenKt.lambda${'$'}1247376674.<anonymous>.<anonymous> (InboxScreen.kt:444)")
                          }
                          // Resolves label through innerComposer and uses the same font value and
                          // flags as the fu_done lambda.
                          e1.b(
                              androidx.compose.ui.res.b.c(label, innerComposer, 0),
                              null, 0L, null, 0L, null,
                              androidx.compose.ui.text.font.g.j.a(),
                              null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                              innerComposer,
                              1572864,
                              0,
                              262078
                          )
                          if (i.c()) {
                            i.g()
                          }
                        } else {
                          innerComposer.C()
                        }
                      },
                      composer,
                      54
                  ) as Function3<q0, g, Int, Unit>,
                  composer,
                  ((dirty shr 3) and 14) or 0x30c00000,
                  382
              )
              if (i.c()) {
                i.g()
              }
            } else {
              // Skips the onClick and label wiring entirely when composer.F returns false for
              // dirty.
              composer.C()
            }
          },
      ) as Function4<Int, Function0<Unit>, g, Int, Unit>

  /**
   * This is the only field whose text is a literal escape string instead of an R.string lookup, so
   * it needs no resource.
   */
  internal val `lambda$_775125167`: Function2<g, Int, Unit> =
      b.b(
          -775125167,
          false,
          { composer: g, changed: Int ->
            i.d(composer,
                "C455@26076L11,455@26119L10,455@26014L128:InboxScreen.kt#uhkhtw")
            if (composer.F((changed and 3 != 2), changed and 1)) {
              if (i.c()) {
                i.h(-775125167, changed, -1,
                    "com.obbelia.frittenfax.ui.ComposableSingletons${'$'}InboxScreenKt.lambda${'$'}-775125167.<anonymous> (InboxScreen.kt:455)")
              }
              // Fills the third argument from y.a.a(composer, y.b).l(), the eighteenth from
              // y.a.d(composer, y.b).j(), and the seventh from the font value. The last argument
              // is 131002, which is 262142 minus 4, 64 and 131072, the bits at positions 2, 6 and
              // 17 that match those three arguments. The flags are 1572864 plus 6.
              e1.b(
                  "\u22EE",
                  null,
                  y.a.a(composer, y.b).l(),
                  null, 0L, null,
                  androidx.compose.ui.text.font.g.j.a(),
                  null, 0L, null, null, 0L, 0, false, 0, 0, null,
                  y.a.d(composer, y.b).j(),
                  composer,
                  1572870,
                  0,
                  131002
              )
              if (i.c()) {
                i.g()
              }
            } else {
              composer.C()
            }
          },
      ) as Function2<g, Int, Unit>

  /**
   * Function2 lambda showing fax_action_open with the plain flags and mask.
   */
  internal val `lambda$1272286152`: Function2<g, Int, Unit> =
      b.b(
          1272286152,
          false,
          { composer: g, changed: Int ->
            i.d(composer,
                "C458@26321L40,458@26316L46:InboxScreen.kt#uhkhtw")
            if (composer.F((changed and 3 != 2), changed and 1)) {
              if (i.c()) {
                i.h(1272286152, changed, -1,
                    "com.obbelia.frittenfax.ui.ComposableSingletons${'$'}InboxScreenKt.lambda${'$'}1272286152.<anonymous> (InboxScreen.kt:458)")
              }
              e1.b(
                  androidx.compose.ui.res.b.c(R.string.fax_action_open, composer, 0),
                  null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                  composer,
                  0,
                  0,
                  262142
              )
              if (i.c()) {
                i.g()
              }
            } else {
              composer.C()
            }
          },
      ) as Function2<g, Int, Unit>

  /**
   * Function2 lambda showing share; apart from key and resource, it matches fax_action_open.
   */
  internal val `lambda$686367089`: Function2<g, Int, Unit> =
      b.b(
          686367089,
          false,
          { composer: g, changed: Int ->
            i.d(composer,
                "C459@26480L30,459@26475L36:InboxScreen.kt#uhkhtw")
            if (composer.F((changed and 3 != 2), changed and 1)) {
              if (i.c()) {
                i.h(686367089, changed, -1,
                    "com.obbelia.frittenfax.ui.ComposableSingletons${'$'}InboxScreenKt.lambda${'$'}686367089.<anonymous> (InboxScreen.kt:459)")
              }
              e1.b(
                  androidx.compose.ui.res.b.c(R.string.share, composer, 0),
                  null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                  composer,
                  0,
                  0,
                  262142
              )
              if (i.c()) {
                i.g()
              }
            } else {
              composer.C()
            }
          },
      ) as Function2<g, Int, Unit>

  /**
   * Function2 lambda showing fax_action_forward with key 256020816.
   */
  internal val `lambda$256020816`: Function2<g, Int, Unit> =
      b.b(
          256020816,
          false,
          { composer: g, changed: Int ->
            i.d(composer,
                "C460@26630L43,460@26625L49:InboxScreen.kt#uhkhtw")
            if (composer.F((changed and 3 != 2), changed and 1)) {
              if (i.c()) {
                i.h(256020816, changed, -1,
                    "com.obbelia.frittenfax.ui.ComposableSingletons${'$'}InboxScreenKt.lambda${'$'}256020816.<anonymous> (InboxScreen.kt:460)")
              }
              e1.b(
                  androidx.compose.ui.res.b.c(R.string.fax_action_forward, composer, 0),
                  null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                  composer,
                  0,
                  0,
                  262142
              )
              if (i.c()) {
                i.g()
              }
            } else {
              composer.C()
            }
          },
      ) as Function2<g, Int, Unit>

  /**
   * Function2 lambda showing fax_action_save_contact, the last field in the object.
   */
  internal val `lambda$87765453`: Function2<g, Int, Unit> =
      b.b(
          87765453,
          false,
          { composer: g, changed: Int ->
            i.d(composer,
                "C465@27121L48,465@27116L54:InboxScreen.kt#uhkhtw")
            if (composer.F((changed and 3 != 2), changed and 1)) {
              if (i.c()) {
                i.h(87765453, changed, -1,
                    "com.obbelia.frittenfax.ui.ComposableSingletons${'$'}InboxScreenKt.lambda${'$'}87765453.<anonymous> (InboxScreen.kt:465)")
              }
              e1.b(
                  androidx.compose.ui.res.b.c(R.string.fax_action_save_contact, composer, 0),
                  null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
                  composer,
                  0,
                  0,
                  262142
              )
              if (i.c()) {
                i.g()
              }
            } else {
              // As in every field here, the else branch calls composer.C instead of building any
              // text.
              composer.C()
            }
          },
      ) as Function2<g, Int, Unit>
}
