/*
 * Holds the data one request to create a Kafka cluster supplies, covering its owner, name,
 * bootstrap servers, display settings, access credentials, monitoring, and attached schema
 * registry, Kafka Connect and ksqlDB entries. It is an immutable case class with no logic, so
 * equality and copy are structural.
 */
package io.alrelin.admin.domain.dtos

import io.alrelin.common.circe.SubConfiguration
import io.alrelin.core.domain.catalog.LabelKey
import io.alrelin.core.domain.cluster._
import io.alrelin.core.domain.clusters.values.BootstrapServers

import java.util.UUID

/**
 * Id, properties, credentials and optional services are Options, so they can be absent. Kafka
 * Connect and ksqlDB entries are Sets, so equal duplicates collapse to one. Labels are a Map, so
 * each LabelKey keeps a single value.
 */
final case class CreateKafkaClusterRequest(
                                            id: Option[UUID],
                                            organizationId: Int,
                                            name: String,
                                            bootstrapServers: BootstrapServers,
                                            properties: Option[String],
                                            color: Option[String],
                                            icon: Option[String],
                                            schemaRegistry: Option[EncryptedSchemaRegistry],
                                            kafkaConnects: Set[EncryptedKafkaConnectWithId],
                                            ignoreUntrustedCertificate: Boolean,
                                            accessCert: Option[String],
                                            accessKey: Option[String],
                                            monitoring: SubConfiguration[Monitoring],
                                            clusterSlug: String,
                                            amazonSecurity: Option[EncryptedAmazonSecurity],
                                            isIndexingEnabled: Boolean,
                                            kafkaFlavor: Option[EncryptedKafkaFlavor],
                                            ksqlDBs: Set[EncryptedKsqlDBWithId],
                                            labels: Map[LabelKey, String]
                                          )
