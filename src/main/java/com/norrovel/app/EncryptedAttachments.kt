/*
 * Manages the attachments of one encrypted note on the NAS note service: listing, downloading into
 * locally encrypted cache files, importing, exporting, uploading and clearing them. Each network
 * operation holds NasOperations.mutex and starts with detail, which re-reads the note and checks
 * that it is still this encrypted, non-recycled note. guard runs between steps and inside stream
 * callbacks, so a changed session, a replaced database or a withdrawn network permission stops the
 * work. Local rows move through the states encryptedPending, encryptedUploadUnknown and
 * encryptedReady, and the upload path depends on that order.
 */
package com.norrovel.app

import android.content.Context
import android.net.Uri
import androidx.room.withTransaction
import com.norrovel.shared.AttachmentPolicy
import com.norrovel.shared.RemoteAttachmentMetadata
import java.io.File
import java.io.OutputStream
import java.security.MessageDigest
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

internal class EncryptedAttachments(private val context:Context,private val db:NorroVelDatabase,private val note:NoteEntity,private val password:String){
    /**
     * These values are captured once. guard later compares the live session by identity, so after
     * a re-login every call on this instance fails, and a new instance is needed.
     */
    private val session=LiveConnection.session?:error("请登录 NAS");private val client=checkNotNull(LiveConnection.client);private val apis=checkNotNull(LiveConnection.apis);private val api=checkNotNull(apis["SYNO.NoteStation.Note"])
    /**
     * Throws IllegalStateException when network use is not allowed, the session object has
     * changed, or NorroVelDatabase.get now returns a different instance.
     */
    fun guard(){ check(PrivacyPreferences(context).networkAllowed()&&LiveConnection.session===session&&db===NorroVelDatabase.get(context)){"会话已变化，附件操作停止"} }
    /**
     * The decrypted text is discarded. The decrypt call is made only as a check against the
     * password; the raw JSON is returned for callers to parse.
     */
    private fun detail():JSONObject{ guard();val obj=NoteBodyParser.unwrap(client.writeNote("get",session,api,mapOf("object_id" to note.id)));check(obj.optString("object_id")==note.id&&obj.optBoolean("encrypt")&&!obj.optBoolean("recycle")){"加密笔记状态已变化"};EncryptedNoteBody.decrypt(NoteBodyParser.body(obj),password);return obj }
    suspend fun list()=NasOperations.mutex.withLock{AttachmentProtocol.parse(detail())}
    /**
     * The expected metadata must equal the NAS entry with the same id field for field. The size
     * must be within 0..MAX_SINGLE_FILE_BYTES and the md5 must be 32 hex digits before cache room
     * is reserved.
     */
    suspend fun download(expected:RemoteAttachmentMetadata)=NasOperations.mutex.withLock{val job=coroutineContext.job;val obj=detail();check(AttachmentProtocol.parse(obj).firstOrNull{it.id==expected.id}==expected){"附件已变化，请刷新"};require(expected.size in 0..AttachmentQueuePolicy.MAX_SINGLE_FILE_BYTES&&expected.md5.matches(Regex("[a-fA-F0-9]{32}"))){"附件大小或校验信息无效"};CacheManagement(context).makeRoom(expected.size,49L)
        // The temp file's "encrypted-" prefix is what cachedFile later requires when it resolves
        // this file by name.
        guard();job.ensureActive();val token=client.writeNote("create",session,checkNotNull(apis["SYNO.NoteStation.Note.Encrypt"]),mapOf("object_id" to note.id,"password" to password,"duration" to 120),1).getString("token");check(token.isNotBlank());val dir=File(context.filesDir,"encrypted-attachments").apply { mkdirs() };val file=File.createTempFile("encrypted-",".bnef",dir)
        // size and digest track the plain bytes as they arrive. Any failure, including
        // cancellation, deletes the temp file before rethrowing.
        try{val digest=MessageDigest.getInstance("MD5");var size=0L
            // Counts and hashes the plain bytes while they are written encrypted to the file
            EncryptedAttachmentFile.write(file,password){encrypted->val checked=object:OutputStream(){override fun write(b:Int){write(byteArrayOf(b.toByte()),0,1)};override fun write(b:ByteArray,off:Int,len:Int){size+=len;digest.update(b,off,len);encrypted.write(b,off,len)}};client.downloadStream(session,api,mapOf("object_id" to note.id,"ver" to obj.getString("ver"),"file_id" to expected.id,"format" to "raw","mode" to "download","token" to token),checked){job.ensureActive();guard()}}
            check(size==expected.size&&digest.digest().joinToString(""){"%02x".format(it)}.equals(expected.md5,true)){"附件完整性校验失败"};guard();job.ensureActive();val entity=AttachmentEntity("enc-${note.id}-${expected.id}",note.id,expected.name,expected.mime,expected.size,file.name,JSONObject().put("file_id",expected.id).put("md5",expected.md5).put("ref",expected.ref).toString(),"encryptedReady");val old=db.attachments().forNote(note.id).firstOrNull{it.id==entity.id};db.attachments().upsert(entity);old?.localRelativePath?.let{cachedFile(context,it)}?.delete();entity
        }catch(e:Exception){file.delete();throw e} }
    /**
     * Decrypts the local file straight to the target. No NAS call is made and guard is not
     * checked.
     */
    suspend fun exportAttachment(item:AttachmentEntity,target:Uri)=NasOperations.mutex.withLock{EncryptedFiles.exportDecrypted(context,checkNotNull(item.localRelativePath),password,target)}
    /**
     * The imported copy starts in encryptedPending, the only state that upload accepts without
     * further proof.
     */
    suspend fun importFile(uri:Uri)=NasOperations.mutex.withLock{guard();EncryptedAttachmentImport.save(context,db,note.id,password,uri,"encryptedPending"){guard()}}
    /**
     * Before any upload, the row must be unchanged in the database and the local body must be
     * synced ("clean"). Write access and the title are checked against the NAS. The upload ref is
     * derived from the decrypted local body.
     */
    suspend fun upload(item:AttachmentEntity){NasOperations.mutex.withLock{val job=coroutineContext.job;guard();check(item.noteId==note.id&&db.attachments().forNote(note.id).any{it==item}){"附件已变化"};val current=checkNotNull(db.notes().get(note.id));check(current.syncState=="clean"){"请先完成加密正文保存"};val obj=detail();SharedAccess.requireWrite(obj);check(obj.optString("title")==current.title){"NAS 标题已变化，请先同步"};check(!obj.has("encrypt")||obj.optBoolean("encrypt")){"NAS 尚未标记此笔记为加密；请先保存加密正文，附件未上传"};val md5=JSONObject(checkNotNull(item.remoteRef)).getString("md5");val ref=AttachmentPolicy.uploadReference(EncryptedNoteBody.decrypt(current.html,password),item.id,item.mimeType,item.name)
        fun match(json:JSONObject)=AttachmentPolicy.matchingUpload(AttachmentProtocol.parse(json),item.name,item.size,md5,ref)
        // If a matching attachment already exists, for example from an earlier upload that
        // completed, nothing is sent and only the local records are updated.
        var after=obj;var confirmed=match(obj)
        // An entry with the same name, md5 and ref that still fails match is treated as ambiguous,
        // and the upload is refused.
        if(confirmed==null){check(AttachmentProtocol.parse(obj).none{it.name==item.name&&it.md5.equals(md5,true)&&it.ref==(ref?:"")}){"NAS 附件元数据不完整或重复，请先核对，未重复上传"}
            // A ready attachment may only be re-sent when the NAS still holds exactly the earlier copy
            val remote=JSONObject(checkNotNull(item.remoteRef));val stale=item.state=="encryptedReady"&&AttachmentProtocol.parse(obj).any{it.id==remote.optString("file_id")&&it.ref==item.id&&ref==null&&it.name==item.name&&it.size==item.size&&it.md5.equals(md5,true)};check(item.state=="encryptedPending"||stale){"上次上传结果不确定，已保留密文附件；请在群晖核对，勿重复上传"};check(obj.optString("ver")==current.remoteVersion&&NoteBodyParser.body(obj)==current.html){"NAS 正文已变化，请先同步"}
            // The local file is verified before a token is requested, so a damaged file fails
            // without any NAS write.
            val file=cachedFile(context,checkNotNull(item.localRelativePath))?:error("本机加密附件不存在");EncryptedAttachmentFile.verify(file,password);val token=client.writeNote("create",session,checkNotNull(apis["SYNO.NoteStation.Note.Encrypt"]),mapOf("object_id" to note.id,"password" to password,"duration" to 120),1).getString("token");check(token.isNotBlank());job.ensureActive();guard();val polling=apis["SYNO.NoteStation.Note.Polling"]?:error("NAS 不支持加密附件上传接口");val spec=JSONObject().put("action","create").put("format","raw").put("name","file0").put("rotate",false).apply{ref?.let{put("ref",it)}}
            // The row is marked encryptedUploadUnknown before sending. If the process dies
            // mid-upload, the check above then refuses a blind re-send.
            val parameters=mapOf("object_id" to note.id,"ver" to checkNotNull(current.remoteVersion),"check_conflict" to true,"token" to token,"attachment" to JSONArray().put(spec),"commit_msg" to JSONObject().put("device","Bright Note"));db.attachments().upsert(item.copy(state="encryptedUploadUnknown"))
            // The original row is restored only when UploadRejection says the request was rejected
            // before submission. Otherwise the unknown state stays.
            val response=try{client.uploadStream(session,polling,parameters,item.size,item.name,item.mimeType,api){out->EncryptedAttachmentFile.read(file,password,object:OutputStream(){override fun write(b:Int){job.ensureActive();guard();out.write(b)};override fun write(b:ByteArray,off:Int,len:Int){job.ensureActive();guard();out.write(b,off,len)}})}}catch(e:Exception){if(UploadRejection.beforeSubmission(e))db.attachments().upsert(item);throw e};val taskId=response.getString("task_id");check(taskId.isNotBlank())
            var finished=false
            // Polls at most 60 times with a 1 s wait between polls. Once the task reports finish,
            // the status and its data are validated and the task is stopped.
            for(attempt in 0 until 60){job.ensureActive();guard();val status=client.writeNote("set_status",session,polling,mapOf("task_id" to taskId));if(!status.optBoolean("finish")){delay(1000);continue};NoteStationWriteRepository.validate(status);status.optJSONObject("data")?.let{NoteStationWriteRepository.validate(it)};client.writeNote("set_stop",session,polling,mapOf("task_id" to taskId));finished=true;break}
            check(finished){"NAS 仍在处理，请稍后核对附件"}
            // The note is re-read and a match is required. A missing match raises an error instead
            // of sending again.
            after=detail();confirmed=match(after)?:error("上传结果待核对，未重复提交")}
        check(NoteBodyParser.body(after)==current.html&&after.optString("title")==current.title){"正文已变化，请同步核对"};job.ensureActive();guard()
        // The transaction applies only if the local note still equals the snapshot from the start.
        // It stores the new version and mtime, plus the confirmed file id in remoteRef.
        db.withTransaction{check(db.notes().get(note.id)==current){"本机正文已变化"};db.notes().upsert(current.copy(remoteModified=after.optLong("mtime"),remoteVersion=after.getString("ver")));db.attachments().upsert(item.copy(remoteRef=JSONObject().put("file_id",confirmed!!.id).put("md5",md5).put("ref",confirmed!!.ref).toString(),state="encryptedReady"))}
    }}
    suspend fun loadInlineImages(html:String){
        if(!html.contains("图片：")&&!html.contains("<img",ignoreCase=true)) return
        // The lock is released before any download, because download takes the same non-reentrant
        // mutex. Images are fetched only while the NAS body still decrypts to the html shown.
        val attachments=NasOperations.mutex.withLock{ val obj=detail();if(EncryptedNoteBody.decrypt(NoteBodyParser.body(obj),password)!=html) return;AttachmentProtocol.parse(obj) }.filter{AttachmentPolicy.isImage(it.mime,it.name)};val duplicates=attachments.groupBy{it.name}
        // Skips images that already have a cached file for the same file_id. A failed download is
        // ignored so the other images still load, but cancellation is rethrown.
        attachments.filter{AttachmentPreview.referencesImage(html,it,duplicates[it.name]?.size==1)}.forEach{coroutineContext.ensureActive();val cached=db.attachments().forNote(note.id).firstOrNull{entity->runCatching{entity.remoteRef?.let{ref->org.json.JSONObject(ref).optString("file_id")==it.id}==true}.getOrDefault(false)}?.localRelativePath?.let{path->cachedFile(context,path)};if(cached==null)try{download(it)}catch(e:CancellationException){throw e}catch(e:Exception){}}
    }
    companion object{
        /**
         * SupervisorJob keeps one failing cleanup from cancelling the scope for later launches.
         */
        private val cleanupScope=CoroutineScope(SupervisorJob()+Dispatchers.IO)
        fun cleanupLater(context:Context,db:NorroVelDatabase,id:String){if(context.getSharedPreferences("attachment-cache",Context.MODE_PRIVATE).getBoolean("clear-encrypted-on-exit",false))cleanupScope.launch{clear(context,db,id)}}
        /**
         * Each note is cleared under the shared mutex (see clear), so clearing cannot overlap a
         * transfer that is writing into the directory.
         */
        fun startupCleanup(context:Context){cleanupScope.launch{AttachmentFiles.clearAll(context)}}
        /**
         * Returns null for names containing a path part (File("../x").name is "x") or lacking the
         * prefix. The canonical comparison also rejects files reached through a symbolic link.
         */
        fun cachedFile(context:Context,name:String):File?{ if(name!=File(name).name||!name.startsWith("encrypted-")) return null;val dir=File(context.filesDir,"encrypted-attachments").canonicalFile;return File(dir,name).takeIf{it.isFile&&it.canonicalFile==it.absoluteFile} }
        /**
         * Only encryptedReady rows are removed; pending and unknown rows stay in the database.
         */
        suspend fun clear(context:Context,db:NorroVelDatabase,id:String){NasOperations.mutex.withLock{db.attachments().forNote(id).filter{it.state=="encryptedReady"}.forEach{db.attachments().delete(it.id);AttachmentFiles.deleteIfUnreferenced(context,it.localRelativePath)}}}
    }
}
