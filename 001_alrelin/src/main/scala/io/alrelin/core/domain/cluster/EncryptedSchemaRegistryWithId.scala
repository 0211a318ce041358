/*
 * Pairs a schema registry id with its encrypted settings, nested whole.
 */
package io.alrelin.core.domain.cluster

import SchemaRegistryWithId.SchemaRegistryId

final case class EncryptedSchemaRegistryWithId(
    id: SchemaRegistryId,
    schemaRegistry: EncryptedSchemaRegistry
)
