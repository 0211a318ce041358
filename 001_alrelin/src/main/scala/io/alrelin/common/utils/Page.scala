package io.alrelin.common.utils

/**
 * One page of results: `data` is page `page` (1-based) of `totalPages`, with up to `perPage` items,
 * out of `count` items in all.
 */
final case class Page[A](data: List[A], page: Int, totalPages: Int, perPage: Int, count: Long)
