package com.norrovel.app

import android.content.Context
import androidx.room.withTransaction
import org.json.JSONObject

class NasAttachments(private val context: Context, internal val db: NorroVelDatabase, private val suppliedConnection: (()->Triple<DSMReadOnlyClient,LiveSession,DiscoveredApi>)?=null, private val checkCurrent:()->Unit={}) {
    // Consent and checkCurrent run before any supplied connection, so revoking network access also
    // blocks injected clients.
    private fun connection(): Triple<DSMReadOnlyClient,LiveSession,DiscoveredApi> { checkCurrent(); if(!PrivacyPreferences(context).networkAllowed())error("NAS 联网授权已撤回"); suppliedConnection?.let{return it()}; if(db!==NorroVelDatabase.get(context))error("请登录对应 NAS 账号"); val c=LiveConnection.client?: error("请先登录 NAS"); val s=checkNotNull(LiveConnection.session); val a=checkNotNull(LiveConnection.apis?.get("SYNO.NoteStation.Note")); return Triple(c,s,a) }
    // The returned object_id must equal the requested id, and a recycled note fails with code 1049
    // before any attachment work.
    private fun detail(id:String):JSONObject { val (client,session,api)=connection(); val note=NoteBodyParser.unwrap(client.writeNote("get",session,api, mapOf("object_id" to id))); if(note.optString("object_id")!=id)error("NAS 返回不同笔记，未执行附件操作"); if(note.optBoolean("recycle"))throw DsmApiException(1049); return note }
    // Reconciles remote attachment metadata with local rows, keeping a cached file only while it still verifies.
    private suspend fun merge(noteId:String,detail:JSONObject){ val version=detail.optString("ver"); val remote=AttachmentProtocol.parse(detail); remote.forEach{r ->
        val candidates=db.attachments().forNote(noteId)
        // Matching is by the file_id stored in each row's remoteRef JSON; rows with a missing or
        // unparsable remoteRef never match and are left untouched.
        val current=candidates.firstOrNull{c -> c.remoteRef!=null && runCatching{org.json.JSONObject(c.remoteRef).optString("file_id")==r.id}.getOrDefault(false)}
        val refJson=org.json.JSONObject().put("file_id",r.id).put("ver",version).put("md5",r.md5).put("ref",r.ref).toString()
        val existingPath=current?.localRelativePath; val file=existingPath?.let{AttachmentFiles.localFile(context,it)}; val ready=file?.let{runCatching{AttachmentProtocol.verify(it,r)}.isSuccess}==true
        // An unmatched remote file gets the id "remote-att-<noteId>-<fileId>", so merging the same
        // detail again updates that row instead of adding a duplicate.
        db.attachments().upsert(AttachmentEntity(current?.id ?: "remote-att-$noteId-${r.id}",noteId,r.name,r.mime,r.size,if(ready)current?.localRelativePath else null,refJson,if(ready)"ready" else "remote"))
        }
    }
    suspend fun clearCached(id:String){ val attachments=db.attachments().forNote(id)
        // Rows are reset in one transaction before files are deleted, so no row still points at a
        // removed file.
        db.withTransaction{ attachments.forEach{ db.attachments().upsert(it.copy(localRelativePath=null,state="remote")) } }
        attachments.mapNotNull{it.localRelativePath}.distinct().forEach{ AttachmentFiles.deleteIfUnreferenced(context,it) }
    }
}
