/*
 * Immutable record of a certificate's encoded form and its parsed fields, tied to one
 * organization, with its validity window.
 */
package io.alrelin.admin.domain.dtos

import io.alrelin.core.domain.organization.OrganizationId

import java.time.Instant

final case class CreateCertificateRequest(
  encoded:        String,
  version:        Int,
  serialNumber:   BigInt,
  issuerDn:       String,
  subjectDn:      String,
  organizationId: OrganizationId,
  notBefore:      Instant,
  notAfter:       Instant)
