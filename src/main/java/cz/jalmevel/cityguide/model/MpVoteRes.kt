package cz.jalmevel.cityguide.model

/** Reply to a vote: the item's new average [rating]. */
class MpVoteRes(var rating: Double? = null)
