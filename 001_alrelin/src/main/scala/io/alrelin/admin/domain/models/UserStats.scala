/*
 * Groups three integer user counts: a total and two windows measured in days.
 */
package io.alrelin.admin.domain.models

case class UserStats(
    all: Int,
    active7Days: Int,
    active30Days: Int
)
