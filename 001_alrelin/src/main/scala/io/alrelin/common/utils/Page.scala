package io.alrelin.common.utils

/** One page of a paginated list; page numbers start at 1. */
final case class Page[A](data: List[A], page: Int, totalPages: Int, perPage: Int, count: Long)
