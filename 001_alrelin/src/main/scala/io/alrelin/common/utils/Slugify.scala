package io.alrelin.common.utils

import java.text.Normalizer

object Slugify {

  /** Convert this String to a slug.
    *
    * @return
    *   A nice slug, safe for URLs etc
    */
  def slugify(str: String): String = Normalizer
    .normalize(str, Normalizer.Form.NFD)
    .replaceAll("""[^\w -]""", "")
    .replace(" ", "-")
    .toLowerCase

  /** Generate a unique and valid slug from the value provided.
    *
    * @param slug
    *   The value from which to generate the slug
    * @param existingSlugs
    *   The existing slugs that the new slug should not collide with
    * @return
    *   The newly generated slug
    */
  def formatAndGenerateUniqueSlug(slug: String, existingSlugs: Set[String]): String = {
    def generateUniqueSlug(slug: String): String =
      if (!existingSlugs.contains(slug))
        slug
      else {
        // This regex matches a string ending with a dash followed by a number ("foo-42")
        val EndsWithNumber = """(.+-)([0-9]+)$""".r
        slug match {
          // A trailing number is incremented, so "foo-42" tries "foo-43". Recursion stops only at
          // a slug not in existingSlugs.
          case EndsWithNumber(s, n) => generateUniqueSlug(s + (n.toInt + 1).toString)
          // A taken slug without a numeric suffix starts at "-2", so "foo" tries "foo-2".
          case _                    => generateUniqueSlug(slug + "-2")
        }
      }

    val slugified: String = slugify(slug)
    // slugify strips every character outside ASCII word characters, spaces and dashes, so text
    // with none of those becomes empty and falls back to "group".
    generateUniqueSlug(if (slugified.nonEmpty) slugified else "group")
  }
}
