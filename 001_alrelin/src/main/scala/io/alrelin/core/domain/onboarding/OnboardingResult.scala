/*
 * Carries onboarding's outcome: the admin's email, the admin password as an UnsecurePassword, and
 * a marketing opt-in flag.
 */
package io.alrelin.core.domain.onboarding

import io.alrelin.core.domain.values.Email
import io.alrelin.core.service.password.UnsecurePassword

final case class OnboardingResult(adminEmail: Email,
                                  adminPassword: UnsecurePassword,
                                  marketingOptIn: Boolean)
