/*
 * Declares zio-prelude subtypes over Int and String, each paired with a type alias of the same
 * name.
 */
package io.alrelin.governance.models

import io.alrelin.devtools.api.common.types.extensions.*
import zio.prelude.Subtype

object primitives:

  /**
   * A subtype value passes as its base type, but a bare Int or String must be wrapped before it
   * passes as the subtype.
   */
  object GroupId   extends Subtype[Int]    with ExtendedSub[Int]
  type GroupId = GroupId.Type

  object AuthToken extends Subtype[String] with ExtendedSub[String]
  type AuthToken = AuthToken.Type

  object SubjectName extends Subtype[String] with ExtendedSub[String]
  type SubjectName = SubjectName.Type

  object Color extends Subtype[String]       with ExtendedSub[String]
  type Color = Color.Type

  object Partition extends Subtype[Int]      with ExtendedSub[Int]
  type Partition = Partition.Type
