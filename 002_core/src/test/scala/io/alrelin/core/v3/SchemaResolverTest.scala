/*
 * Checks the schema resolver: the platform schema resolves with a topic definition that has
 * permissions, relations are linked to resolved definitions, a self link stays a bare name rather
 * than counting as a cycle, and mutual references or unknown targets give Left errors.
 */
package io.alrelin.core.v3

import io.alrelin.core.service.platform.PlatformSchema
import io.alrelin.core.v3.dsl.*
import io.alrelin.core.v3.schema.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class SchemaResolverTest {
  /**
   * Definitions are keyed by their id, so if an id repeats, the last definition wins.
   */
  private def schemaOf(definitions: UncheckedDefinition*): UncheckedSchema =
    Schema(DomainName("test"), definitions.map(d => d.id -> d).toMap)

  private def relation(name: String, to: String*): UncheckedRelation = Relation(name.toRelationName, to.map(_.link).toList)

  @Test def platformSchemaResolvesEveryDefinition(): Unit = {
    val definitions = PlatformSchema.schema.definitions
    assertTrue(definitions.contains(PlatformSchema.TopicDefinition))
    assertTrue(definitions(PlatformSchema.TopicDefinition).permissions.nonEmpty)
  }

  @Test def resolverLinksDefinitionsAndRejectsBrokenSchemas(): Unit = {
    val user   = UncheckedDefinition("user".toDefinitionName)
    val folder = UncheckedDefinition("folder".toDefinitionName, relations = List(relation("reader", "user"), relation("parent", "folder")))
    val checked = Resolver.resolve(schemaOf(user, folder)).toOption.get
    val links   = checked.definitions("folder".toDefinitionName).relations
    assertEquals(List(Right(checked.definitions("user".toDefinitionName))), links("reader".toRelationName).links.map(_.definition))
    // folder's parent relation points at folder itself and is kept as Left(name), not as a
    // resolved definition.
    assertEquals(List(Left("folder".toDefinitionName)), links("parent".toRelationName).links.map(_.definition), "a self link is no cycle")

    val a = UncheckedDefinition("a".toDefinitionName, relations = List(relation("toB", "b")))
    val b = UncheckedDefinition("b".toDefinitionName, relations = List(relation("toA", "a")))
    // a and b refer to each other, which the resolver refuses as circular.
    assertTrue(Resolver.resolve(schemaOf(a, b)).left.exists(_.startsWith("Circular deps detected")))
    assertEquals(Left("can't find definition ghost"), Resolver.resolve(schemaOf(UncheckedDefinition("c".toDefinitionName, relations = List(relation("r", "ghost"))))))
  }
}
