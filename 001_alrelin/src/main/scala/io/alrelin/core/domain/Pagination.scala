/*
 * Turns the optional "page" and "itemsPerPage" query parameters into a Pagination for tapir
 * endpoints. A missing value, or one that make rejects, is replaced with page 1 and 50 items per
 * page.
 */
package io.alrelin.core.domain

import io.alrelin.core.domain.values.{ItemsPerPage, Page}
import sttp.tapir.EndpointInput

final case class Pagination(page: values.Page, itemsPerPage: values.ItemsPerPage)

object Pagination {
  val DefaultPage = Page(1)
  val DefaultItemsPerPage = ItemsPerPage(50)

  def tapirQuery: EndpointInput[Pagination] = {
    import sttp.tapir.*

    query[Option[Int]]("page").and(query[Option[Int]]("itemsPerPage")).map((fromTapirQuery _).tupled)(toTapirQuery)
  }

  private def fromTapirQuery(page: Option[Int], itemsPerPage: Option[Int]): Pagination =
    Pagination(
      page.flatMap(p => Page.make(p).toOption).getOrElse(DefaultPage),
      itemsPerPage.flatMap(i => ItemsPerPage.make(i).toOption).getOrElse(DefaultItemsPerPage),
    )

  /**
   * Encoding always emits both parameters, so the defaults become explicit in generated queries.
   */
  private def toTapirQuery(pagination: Pagination): (Option[Int], Option[Int]) = (Some(pagination.page), Some(pagination.itemsPerPage))
}
