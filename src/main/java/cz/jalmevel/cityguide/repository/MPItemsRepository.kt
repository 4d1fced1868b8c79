/*
 * Gives one entry point per item operation: fetching item lists by slug or by custom URL,
 * reporting, deleting, creating and editing items, fetching and sending comments, and saving a
 * vote. Each method builds a fresh object of the matching class and returns its asLiveData()
 * stream of Resource values, so callers observe results through LiveData. The object keeps no
 * state of its own.
 */
package cz.jalmevel.cityguide.repository

import androidx.lifecycle.LiveData
import cz.jalmevel.cityguide.model.MPItem
import cz.jalmevel.cityguide.model.MPItemResponse
import cz.jalmevel.cityguide.model.MPItemsResponse
import cz.jalmevel.cityguide.model.MpCommentReq
import cz.jalmevel.cityguide.model.MpCommentsRes
import cz.jalmevel.cityguide.model.MpVoteRes
import cz.jalmevel.et_kutils.network.vo.Resource

object MPItemsRepository {
    fun fetchMpItems(
        slugname: String,
        isForUser: Boolean = false
    ): LiveData<Resource<MPItemsResponse>> {
        // FetchMpItems takes isForUser before slugname, the reverse of this method's parameter
        // order.
        return FetchMpItems(
            isForUser,
            slugname
        ).asLiveData()
    }

    fun fetchMpItemsCustomUrl(customUrl: String): LiveData<Resource<MPItemsResponse>> {
        return FetchMpItemsCustomUrl(customUrl).asLiveData()
    }

    fun reportItem(
        id: Long,
        description: String
    ): LiveData<Resource<MPItemResponse>> {
        return ReportItem(
            id,
            description
        ).asLiveData()
    }

    fun deleteItem(id: Long): LiveData<Resource<MPItemResponse>> {
        return DeleteItem(id).asLiveData()
    }

    fun createItem(item: MPItem): LiveData<Resource<MPItemResponse>> {
        return CreateItem(item).asLiveData()
    }

    fun editItem(item: MPItem): LiveData<Resource<MPItemResponse>> {
        return EditItem(item).asLiveData()
    }

    fun fetchComments(id: Long): LiveData<Resource<MpCommentsRes>> {
        return FetchComments(id).asLiveData()
    }

    fun sendComment(req: MpCommentReq): LiveData<Resource<MpCommentsRes>> {
        return SendComment(req).asLiveData()
    }

    /**
     * stars is passed on unchanged; no range check happens here.
     */
    fun saveVote(itemId: Long, stars: Int): LiveData<Resource<MpVoteRes>> {
        return SaveVote(itemId, stars).asLiveData()
    }
}
