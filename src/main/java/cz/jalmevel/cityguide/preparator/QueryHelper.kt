/*
 * Builds SimpleSQLiteQuery objects that select rows from the Section table for a section and the
 * sections beneath it. getSections uses a fixed, non-recursive string that reaches only one level
 * below the section and its header children. getSectionsForSection and getDashboardSections use a
 * recursive CTE that keeps descending through header-type sections. The dashboard query has no
 * bind arguments, so it is built lazily once and the same object is returned on every call.
 */
package cz.jalmevel.cityguide.preparator

import androidx.sqlite.db.SimpleSQLiteQuery
import cz.jalmevel.cityguide.constant.SectionType

class QueryHelper {
    companion object {
        /**
         * Matches the section itself plus header sections whose parent is that section; it holds
         * two placeholders.
         */
        private val sectionQuery =
            "SELECT * FROM Section WHERE (guid = ? OR (type = ${SectionType.HEADER.value} AND sectionSection = ?))"

        /**
         * Selects the children of every row matched by sectionQuery; embedding it repeats its two
         * placeholders.
         */
        private val sectionChildrenQuery =
            "SELECT S2.* FROM  ($sectionQuery) AS S1 JOIN Section AS S2 ON S1.guid = S2.sectionSection"

        /**
         * The union holds four placeholders in total, which is why getSections passes sectionId
         * four times.
         */
        private val sectionsQuery = " $sectionQuery UNION $sectionChildrenQuery ORDER BY SortIndex"

        private val dashboardSectionsQuery: SimpleSQLiteQuery by lazy { SimpleSQLiteQuery(getSectionsQueryString()) }

        fun getSections(sectionId: Long): SimpleSQLiteQuery =
            SimpleSQLiteQuery(
                sectionsQuery,
                arrayOf(sectionId, sectionId, sectionId, sectionId))

        fun getSectionsForSection(parentSectionGuid: Long): SimpleSQLiteQuery =
            SimpleSQLiteQuery(
                getSectionsQueryString(parentSectionGuid),
                arrayOf(parentSectionGuid, parentSectionGuid))

        // Recursively collects sections, descending through header sections;
        // without a positive guid it starts from the dashboard sections.
        private fun getSectionsQueryString(guid: Long = -1): String {
            val cols = listOf(
                "guid",
                "iconId",
                "color",
                "sortIndex",
                "subtitle",
                "sectionSection",
                "title",
                "type",
                "url",
                "thumbnailPath",
                "thumbnailUrl",
                "iconUrl")
            val secColsCz = cols.joinToString(", ")
            // The Z prefix makes the recursive step read columns from the child Section row rather
            // than from SecX.
            val zSecColsCz = cols.joinToString(", ") { "Z.$it" }
            // Example with guid 5: the seed rows are section 5 and its direct children; each later
            // step adds the children of any row whose type is HEADER, until no header rows yield
            // new children.
            return "WITH RECURSIVE " +
                "SecX($secColsCz) AS\n" +
                "(SELECT $secColsCz\n" +
                "FROM Section\n" +
                when (guid > 0) {
                    true -> "WHERE guid = ? OR sectionSection = ?\n"
                    else -> "WHERE type = ${SectionType.DASHBOARD.value}\n"
                } +
                "UNION ALL\n" +
                "SELECT $zSecColsCz\n" +
                "FROM Section AS Z\n" +
                "INNER JOIN\n" +
                "SecX AS N\n" +
                "ON N.guid = Z.sectionSection\n" +
                "WHERE N.type = ${SectionType.HEADER.value})\n" +
                "SELECT * FROM SecX"
        }

        fun getDashboardSections(): SimpleSQLiteQuery {
            return dashboardSectionsQuery
        }
    }
}
