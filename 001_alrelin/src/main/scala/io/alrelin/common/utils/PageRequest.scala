/*
 * Slices a list by a one-based page number and page size, and wraps the result in a Page with
 * totals.
 */
package io.alrelin.common.utils

final case class PageRequest(page: Int, perPage: Int) {
  val offset: Int = (page - 1) * perPage

  def paginate[A](list: List[A]): Page[A] =
    toPageWith(list.slice(offset, offset + perPage), list.size)

  def toPageWith[A](data: List[A], count: Long): Page[A] =
    // Empty data reports page 1 of 1; otherwise 41 items at 20 per page gives 3 pages.
    Page(
      data = data,
      page = if (data.isEmpty) 1 else page,
      totalPages = if (data.isEmpty) 1 else ((count + perPage - 1) / perPage).toInt,
      perPage = perPage,
      count = count
    )
}

object PageRequest {
  val default: PageRequest = PageRequest(page = 1, perPage = 20)
}
