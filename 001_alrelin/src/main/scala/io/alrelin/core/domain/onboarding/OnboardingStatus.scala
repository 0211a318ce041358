/*
 * Records whether onboarding has been completed, as a single boolean flag.
 */
package io.alrelin.core.domain.onboarding

final case class OnboardingStatus(completed: Boolean)
