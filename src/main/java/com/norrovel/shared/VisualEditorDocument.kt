/*
 * Builds one self-contained HTML page for a rich-text note editor, themed light or dark, whose
 * single inline script may run only under the nonce passed in. The script wraps attachment markup
 * in non-editable spans, then shows image previews or file and audio cards from data the host
 * supplies. Deleting an attachment only marks it as pending. The host drives the page through the
 * global window.bn object: replace loads cleaned HTML, images and attachments feed preview data,
 * command applies formatting, and snapshot hands back clean HTML plus pending deletion ids. A
 * revision counter, raised on each edit, lets snapshot skip the work when nothing changed.
 */
package com.norrovel.shared

/**
 * Holds no state of its own, so every page call builds a fresh string. Inside the page,
 * window.bn.snapshot(previousRevision) returns {composing:true} during IME input, and
 * {dirty:false, revision} when the caller's revision equals the current one. Otherwise it returns
 * the dirty flag, the HTML, the ids of wrappers marked pending, and the revision. Pending
 * attachments stay in that HTML, because snapshotHTML unwraps every wrapper, so the caller must
 * remove them using deletedIds. The replace method resets dirty to false but still raises the
 * revision.
 */
object VisualEditorDocument {
    fun page(dark: Boolean, nonce: String): String {
        // Throws IllegalArgumentException unless the nonce is 16 to 128 characters of ASCII
        // letters, digits or hyphens. It is inserted unescaped into both the
        // Content-Security-Policy meta tag and the script tag. Limiting the characters means it
        // cannot close either attribute or add a policy directive. A 20-character alphanumeric
        // token passes, while one of 15 characters, or one holding a space or quote, fails before
        // any HTML is built. The same policy forbids network connections and form actions, allows
        // only data: images and norrovel-media: audio, and still permits inline styles.
        require(nonce.matches(Regex("[A-Za-z0-9-]{16,128}")))
        // Body text colour. The formatting state reports a foreground colour only when colorValue
        // turns the browser's value into one of four fixed hex colours. For example, "rgb(49, 93,
        // 168)" becomes #315da8 because 49, 93 and 168 are 31, 5d and a8 in hex. Any other colour,
        // including this one, is reported as null.
        val text = if (dark) "#eee5d5" else "#302e25"
        // Page background behind the editor. In the formatting state, a highlight counts only when
        // the hiliteColor or backColor value parses to a hex colour other than #ffffff or #000000.
        // An empty or unparsable value yields null, and that also reports no highlight.
        val background = if (dark) "#1b1a17" else "#f7f4ee"
        // Colour of the data-placeholder text, drawn by the :empty:before rule. It shows only
        // while the editor element has no child nodes at all, so even a single empty paragraph
        // left after deleting text hides it.
        val placeholder = if (dark) "#8f8a82" else "#aaa69d"
        // Border of table cells. The insertTable command inserts a 2×2 table whose cells each hold
        // a br so the caret can enter them, and it follows the table with an empty paragraph so
        // typing can continue below it. Cells keep a minimum width of 52px and 8px padding.
        val border = if (dark) "#686155" else "#aaa"
        // Background of blockquote.bn-highlight blocks, which the insertHighlightBlock command
        // inserts between two empty paragraphs. Those paragraphs give the caret a place before and
        // after the block. The yellow left border is the same in both themes, and !important keeps
        // the general blockquote margin and padding rules from overriding this block's spacing.
        val quote = if (dark) "#393321" else "#fff6c9"
        // Background of pre blocks, which insertCodeBlock adds wrapped in empty paragraphs just
        // like the highlight block. The pre-wrap and anywhere-wrapping rules break long code lines
        // inside the editor width instead of letting the page scroll sideways.
        val code = if (dark) "#262522" else "#eceae5"
        // Background of audio cards only. Other cards use menuBackground instead and draw a
        // document icon through a two-column grid. When the host gives a source, the card gets a
        // hidden audio element, a seek range and mm:ss labels; time(125) gives "02:05". Pressing
        // play pauses every other audio element in the editor first. If playback is rejected, the
        // detail line shows an error message.
        val attachment = if (dark) "#3c3424" else "#f6e9c8"
        // Background of the attachment cards. The long-press menu works out the same pair of
        // colours inline from dark. Holding a pointer on a wrapper for 550 ms opens the menu,
        // unless the press started on audio or a button. Lifting, cancelling, or moving more than
        // 10px cancels the timer, and a context menu event opens it at once. The menu is skipped
        // while the editor is not editable or the attachment is pending.
        val menuBackground = if (dark) "#262522" else "#fffdfa"
        // Colour of the small detail line under a card's name. It shows attachmentInfo's detail,
        // or a default prompt when the host has none. Cards are built only once per wrapper until
        // the attachments call sets refreshAttachmentCards, which makes the next hydration remove
        // every card and rebuild them from the new info.
        val subtleText = if (dark) "#d1c6ac" else "#625d50"
        // Backspace deletes attachments in two steps. When the text between an attachment and the
        // caret is empty and holds no blocks, the first press only selects that attachment, and
        // the next press stages it for deletion. A staged attachment gets an undo control and
        // raises the revision. A selection that spans attachments stages all of them at once. A
        // grapheme longer than one code unit, such as an accented letter or emoji, is selected
        // whole and removed with execCommand, so the browser's undo still works. Paste inserts
        // plain text only, and clean strips scripts, event handlers and data-bn- attributes from
        // HTML passed to replace.
        return """
<!doctype html><html><head><meta charset="UTF-8"><meta name="viewport" content="width=device-width,initial-scale=1">
<meta http-equiv="Content-Security-Policy" content="default-src 'none'; script-src 'nonce-$nonce'; style-src 'unsafe-inline'; img-src data:; media-src norrovel-media:; connect-src 'none'; form-action 'none'; base-uri 'none';">
<style>body{font-family:sans-serif;line-height:1.52;margin:0;padding:4px 8px;color:$text;background:$background}#editor{min-height:75vh;outline:none;overflow-wrap:anywhere}#editor:empty:before{content:attr(data-placeholder);color:$placeholder}#editor p{margin:.48em 0}#editor h1,#editor h2,#editor h3,#editor h4{line-height:1.3;margin:.7em 0 .35em}#editor ul,#editor ol,#editor blockquote{margin:.5em 0;padding-left:1.5em}#editor>:first-child{margin-top:0}img{max-width:100%;height:auto}table{width:100%;border-collapse:collapse}td{border:1px solid $border;padding:8px;min-width:52px}.bn-highlight{margin:.6em 0!important;padding:10px 12px!important;border-left:4px solid #e6b800;background:$quote;border-radius:4px}pre{white-space:pre-wrap;overflow-wrap:anywhere;padding:10px 12px;border-radius:4px;background:$code;font-family:monospace}</style></head>
<style>
[data-bn-attachment]{position:relative;display:block;margin:12px 0;border-radius:14px;outline:none;touch-action:pan-y;-webkit-user-select:none;user-select:none}
[data-bn-selected]{outline:2px solid #805500}
[data-bn-original]>a:has(+img[data-bn-preview]),[data-bn-original]:has(img[data-bn-preview])>a{display:none}
[data-bn-original]:has(img[data-bn-preview]){font-size:0}
[data-bn-original] img{display:block;border-radius:12px}
[data-bn-card]{display:flex;align-items:center;gap:12px;padding:12px;border:1px solid #ded9ce;border-radius:14px;background:$menuBackground;font-size:14px}
[data-bn-card][data-bn-audio]{background:$attachment;border-color:#d8c9a8;display:block}
[data-bn-card]:not([data-bn-audio]){display:grid;grid-template-columns:30px 1fr;column-gap:12px}
[data-bn-card]:not([data-bn-audio]):before{content:'';width:20px;height:26px;border:2px solid #805500;border-radius:3px;grid-row:span 2;background:linear-gradient(#805500,#805500) 4px 9px/12px 2px no-repeat,linear-gradient(#805500,#805500) 4px 15px/12px 2px no-repeat}
[data-bn-card] strong{display:block;overflow-wrap:anywhere}[data-bn-card] small{display:block;font-size:11px;color:$subtleText;margin-top:4px}
[data-bn-card] audio{display:none}[data-bn-player]{display:flex;gap:8px;align-items:center;margin-top:8px;font-size:11px}
[data-bn-player] input{min-width:0;flex:1;accent-color:#805500}[data-bn-play]{background:#ffb800;color:white;border:0;border-radius:50%;width:44px;height:44px;font-size:18px;float:right}
[data-bn-player] span{min-width:32px}
[data-bn-pending] [data-bn-original],[data-bn-pending] [data-bn-card]{display:none}
[data-bn-original]:has(+[data-bn-card]){display:none}
[data-bn-pending-ui]{display:flex;align-items:center;justify-content:space-between;padding:12px;border:1px dashed #ba9c63;border-radius:14px;color:#805500;font-size:14px}
[data-bn-menu]{position:fixed;z-index:5;left:20px;right:20px;bottom:16px;background:${if (dark) "#262522" else "#fffdfa"};border:1px solid #ded9ce;border-radius:16px;padding:8px;box-shadow:0 6px 24px #0002}
[data-bn-menu] button,[data-bn-pending-ui] button{min-height:44px;border:0;background:transparent;color:inherit;font:inherit;padding:8px 16px}
[data-bn-menu] button{display:block;width:100%;text-align:left}
</style>
<body><div id="editor" contenteditable="true" role="textbox" aria-label="笔记正文" data-placeholder="请输入正文"></div>
<script nonce="$nonce">
const editor=document.getElementById('editor');let dirty=false;let revision=0;let inlineImages={};
let composing=false;let refreshAttachmentCards=false;let attachmentInfo={};let selectedAttachment=null;let menu=null;let holdTimer=null;let holdPoint=null;
function attachmentKey(node){
 const marked=node.matches('[data-norrovel-attachment],img[ref],img[file_ref],a[file_ref],embed[pdf_ref]')?node:node.querySelector('[data-norrovel-attachment],img[ref],img[file_ref],a[file_ref],embed[pdf_ref]');
 if(marked)return marked.getAttribute('data-norrovel-attachment')||marked.getAttribute('ref')||marked.getAttribute('file_ref')||marked.getAttribute('pdf_ref');
 const link=node.matches('a')?node:node.querySelector('a[href^="norrovel://attachment/"]');
 try{return decodeURIComponent(new URL(link.getAttribute('href')).pathname.substring(1));}catch(_){return null;}
}
function hydrateImages(){
 if(composing)return;
 if(refreshAttachmentCards){editor.querySelectorAll('[data-bn-card]').forEach(e=>e.remove());refreshAttachmentCards=false;}
 editor.querySelectorAll('[data-norrovel-attachment],a[href^="norrovel://attachment/"],img[ref],img[file_ref],a[file_ref],embed[pdf_ref]').forEach(node=>{
  if(node.closest('[data-bn-attachment]'))return;
  const key=attachmentKey(node);if(!key)return;
  // Keep mixed text paragraphs intact: only the attachment node is atomic.
  const wrapper=document.createElement('span');wrapper.setAttribute('data-bn-attachment',key);wrapper.contentEditable='false';wrapper.tabIndex=0;wrapper.setAttribute('aria-label','附件，长按可删除');
  node.before(wrapper);wrapper.appendChild(node);node.setAttribute('data-bn-original','');
 });
 editor.querySelectorAll('[data-bn-attachment]').forEach(wrapper=>{
  const key=wrapper.getAttribute('data-bn-attachment'),original=wrapper.querySelector('[data-bn-original]'),data=attachmentInfo[key]?.audio?null:inlineImages[key];
  original.querySelectorAll('img[data-bn-preview]').forEach(e=>e.remove());
  const image=original.matches('img')?original:original.querySelector('img[ref],img[file_ref]');
  if(image){
   if(!image.hasAttribute('data-bn-source'))image.setAttribute('data-bn-source',JSON.stringify(image.getAttribute('src')));
   const source=JSON.parse(image.getAttribute('data-bn-source'));
   if(typeof data==='string'&&/^data:image\/(png|jpeg|gif|webp);base64,/.test(data))image.src=data;
   else if(source===null)image.removeAttribute('src');else image.setAttribute('src',source);
  }else if(typeof data==='string'&&/^data:image\/(png|jpeg|gif|webp);base64,/.test(data)){
   const img=document.createElement('img');img.setAttribute('data-bn-preview','');img.src=data;img.alt='笔记图片';original.prepend(img);
  }
  const info=attachmentInfo[key];
  if(!image && !original.querySelector('img[data-bn-preview]') && !wrapper.querySelector('[data-bn-card]')){
   const card=document.createElement('span');card.setAttribute('data-bn-card','');
   const name=document.createElement('strong');name.textContent=info?.name||original.textContent.replace(/^(附件|音频|视频)：/,'');card.append(name);
   const detail=document.createElement('small');detail.textContent=info?.detail||'点击打开附件';card.append(detail);
   if(info?.audio||/^音频：/.test(original.textContent)){
    card.setAttribute('data-bn-audio','');const play=document.createElement('button');play.type='button';play.setAttribute('data-bn-play','');play.setAttribute('aria-label','播放录音');play.textContent='▶';card.prepend(play);
    if(info?.source){
     const audio=document.createElement('audio');audio.preload='metadata';audio.src=info.source;card.append(audio);
     const row=document.createElement('span');row.setAttribute('data-bn-player','');const current=document.createElement('span'),total=document.createElement('span');const seek=document.createElement('input');seek.type='range';seek.min=0;seek.max=0;seek.value=0;seek.step=.1;seek.setAttribute('aria-label','录音播放进度');row.append(current,seek,total);card.append(row);
     function time(seconds){seconds=Math.max(0,Math.floor(seconds||0));return String(Math.floor(seconds/60)).padStart(2,'0')+':'+String(seconds%60).padStart(2,'0');}
     function update(){const duration=Number.isFinite(audio.duration)?audio.duration:0;seek.max=duration;seek.value=audio.currentTime;current.textContent=time(audio.currentTime);total.textContent=time(duration);play.textContent=audio.paused?'▶':'Ⅱ';play.setAttribute('aria-label',audio.paused?'播放录音':'暂停录音');}
     play.onclick=()=>{if(audio.paused){editor.querySelectorAll('audio').forEach(other=>{if(other!==audio)other.pause();});audio.play().catch(()=>{detail.textContent='播放失败，请长按后预览附件';});}else audio.pause();};seek.oninput=()=>{audio.currentTime=Number(seek.value);};['loadedmetadata','timeupdate','play','pause','ended'].forEach(type=>audio.addEventListener(type,update));update();
    }else play.onclick=()=>openAttachment(wrapper);
   }

   wrapper.append(card);
  }
 });
}
function snapshotHTML(){
 const copy=editor.cloneNode(true);
 copy.querySelectorAll('[data-bn-card],[data-bn-pending-ui],img[data-bn-preview]').forEach(e=>e.remove());
 copy.querySelectorAll('img[data-bn-source]').forEach(img=>{const source=JSON.parse(img.getAttribute('data-bn-source'));if(source===null)img.removeAttribute('src');else img.setAttribute('src',source);});
 copy.querySelectorAll('[data-bn-attachment]').forEach(wrapper=>wrapper.replaceWith(...wrapper.childNodes));
 copy.querySelectorAll('*').forEach(node=>Array.from(node.attributes).filter(a=>a.name.startsWith('data-bn-')).forEach(a=>node.removeAttribute(a.name)));
 return copy.innerHTML;
}
function clearAttachmentSelection(){editor.querySelectorAll('[data-bn-selected]').forEach(e=>e.removeAttribute('data-bn-selected'));selectedAttachment=null;}
function stageDeletion(wrapper){
 if(!wrapper||wrapper.hasAttribute('data-bn-pending'))return;
 wrapper.querySelectorAll('audio').forEach(a=>a.pause());wrapper.setAttribute('data-bn-pending','');clearAttachmentSelection();
 const ui=document.createElement('span');ui.setAttribute('data-bn-pending-ui','');ui.append(document.createTextNode('附件待删除 · 保存后从 NAS 删除'));
 const undo=document.createElement('button');undo.type='button';undo.textContent='撤销';undo.onclick=()=>{if(editor.contentEditable!=='true')return;wrapper.removeAttribute('data-bn-pending');ui.remove();dirty=true;revision++;};ui.append(undo);wrapper.append(ui);dirty=true;revision++;
}
function openAttachment(wrapper){window.location.href='norrovel://attachment/'+encodeURIComponent(wrapper.getAttribute('data-bn-attachment'));}
function closeMenu(){menu?.remove();menu=null;}
function showMenu(wrapper){
 if(editor.contentEditable!=='true'||wrapper.hasAttribute('data-bn-pending'))return;
 closeMenu();menu=document.createElement('div');menu.setAttribute('data-bn-menu','');menu.setAttribute('role','dialog');menu.setAttribute('aria-label','附件操作');
 [['预览附件',()=>openAttachment(wrapper)],['删除附件',()=>stageDeletion(wrapper)],['取消',()=>{}]].forEach(([title,action])=>{const button=document.createElement('button');button.textContent=title;button.onclick=()=>{closeMenu();action();};menu.append(button);});document.body.append(menu);
}
const graphemes=typeof Intl.Segmenter==='function'?new Intl.Segmenter(undefined,{granularity:'grapheme'}):null;
function deleteAtCaret(e){
 if(composing||e.isComposing||editor.contentEditable!=='true'||(e.inputType!=='deleteContentBackward'&&e.key!=='Backspace'))return;
 if(selectedAttachment?.isConnected){e.preventDefault();stageDeletion(selectedAttachment);return;}
 const selection=window.getSelection();if(!selection.rangeCount)return;
 const range=selection.getRangeAt(0);if(!insideEditor(range))return;
 if(!selection.isCollapsed){
  const attachments=[...editor.querySelectorAll('[data-bn-attachment]:not([data-bn-pending])')].filter(wrapper=>range.intersectsNode(wrapper));
  if(attachments.length){e.preventDefault();attachments.forEach(stageDeletion);selection.collapseToEnd();}return;
 }
 // Keep combined accents and emoji intact while retaining the browser's undo transaction.
 if(graphemes&&range.startContainer.nodeType===Node.TEXT_NODE&&range.startOffset>0){
  const text=range.startContainer,part=graphemes.segment(text.data).containing(range.startOffset-1);
  if(part&&part.segment.length>1){
   e.preventDefault();const whole=document.createRange();whole.setStart(text,part.index);whole.setEnd(text,part.index+part.segment.length);
   selection.removeAllRanges();selection.addRange(whole);document.execCommand('delete');return;
  }
 }
 const wrappers=[...editor.querySelectorAll('[data-bn-attachment]:not([data-bn-pending])')];
 for(const wrapper of wrappers.reverse()){
  const gap=document.createRange();gap.setStartAfter(wrapper);gap.collapse(true);if(gap.compareBoundaryPoints(Range.START_TO_START,range)>0)continue;
  try{gap.setEnd(range.startContainer,range.startOffset);}catch(_){continue;}
  if(gap.collapsed||(!gap.toString()&&!gap.cloneContents().querySelector('[data-bn-attachment],img,table,br,p,div,li,blockquote,pre'))){
   e.preventDefault();clearAttachmentSelection();selectedAttachment=wrapper;wrapper.setAttribute('data-bn-selected','');wrapper.scrollIntoView({block:'nearest'});return;
  }
 }
}
editor.addEventListener('beforeinput',deleteAtCaret);
editor.addEventListener('keydown',e=>{if(e.key==='Backspace'){deleteAtCaret(e);}else {if(e.key==='Escape')closeMenu();clearAttachmentSelection();}});
editor.addEventListener('pointerdown',e=>{clearAttachmentSelection();const wrapper=e.target.closest('[data-bn-attachment]');if(!wrapper||e.target.closest('audio,button'))return;holdPoint=[e.clientX,e.clientY];holdTimer=setTimeout(()=>showMenu(wrapper),550);});
['pointerup','pointercancel'].forEach(type=>editor.addEventListener(type,()=>clearTimeout(holdTimer)));
editor.addEventListener('pointermove',e=>{if(holdPoint&&Math.hypot(e.clientX-holdPoint[0],e.clientY-holdPoint[1])>10)clearTimeout(holdTimer);});
editor.addEventListener('contextmenu',e=>{const wrapper=e.target.closest('[data-bn-attachment]');if(wrapper){e.preventDefault();showMenu(wrapper);}});
let savedRange=null;
function insideEditor(range){return editor.contains(range.startContainer)&&editor.contains(range.endContainer);}
function rememberSelection(){
 const selection=window.getSelection();
 if(selection.rangeCount&&insideEditor(selection.getRangeAt(0)))savedRange=selection.getRangeAt(0).cloneRange();
}
function restoreSelection(){
 rememberSelection();
 const range=savedRange&&insideEditor(savedRange)?savedRange.cloneRange():null;
 editor.focus();
 if(range){const selection=window.getSelection();selection.removeAllRanges();selection.addRange(range);}
}
function queryState(name){try{return document.queryCommandState(name);}catch(_){return false;}}
function queryValue(name){try{return String(document.queryCommandValue(name)||'');}catch(_){return '';}}
function colorValue(name){
 const value=queryValue(name).trim().toLowerCase();
 const rgb=value.match(/^rgba?\((\d+),\s*(\d+),\s*(\d+)/);
 if(rgb)return '#'+[rgb[1],rgb[2],rgb[3]].map(v=>Number(v).toString(16).padStart(2,'0')).join('');
 return /^#[0-9a-f]{6}$/.test(value)?value:null;
}
function checklistLabel(){
 const selection=window.getSelection();let node=selection&&selection.anchorNode;
 if(node&&node.nodeType===3)node=node.parentElement;
 while(node&&node!==editor){if(node.matches&&node.matches('label')&&node.querySelector('input[type="checkbox"]'))return node;node=node.parentElement;}
 return null;
}
function formatState(){
 let block=queryValue('formatBlock').replace(/[<>]/g,'').toLowerCase();
 if(!['h1','h2','h3','h4','p'].includes(block))block='p';
 let alignment='left';
 if(queryState('justifyCenter'))alignment='center';else if(queryState('justifyRight'))alignment='right';else if(queryState('justifyFull'))alignment='justify';
 const selection=window.getSelection();
 if(savedRange&&(!selection.rangeCount||!insideEditor(selection.getRangeAt(0)))){selection.removeAllRanges();selection.addRange(savedRange.cloneRange());}
	 const checklist=checklistLabel()!=null;
	 const highlight=colorValue('hiliteColor')||colorValue('backColor');
	 const foreground=colorValue('foreColor');
	 const selectionNode=selection&&selection.anchorNode?(selection.anchorNode.nodeType===3?selection.anchorNode.parentElement:selection.anchorNode):editor;
	 const computed=window.getComputedStyle(selectionNode||editor);const fontSize=parseInt(computed.fontSize,10);const family=computed.fontFamily.toLowerCase();
	 const fontFamily=family.includes('monospace')?'monospace':(family.includes('serif')&&!family.includes('sans'))?'serif':'sans-serif';
	 return {block:block,bold:queryState('bold'),italic:queryState('italic'),underline:queryState('underline'),strike:queryState('strikeThrough'),
	  highlight:!!highlight&&highlight!=='#ffffff'&&highlight!=='#000000',bulletList:queryState('insertUnorderedList'),numberedList:queryState('insertOrderedList'),
	  checklist:checklist,alignment:alignment,foreground:['#202124','#079b79','#b3261e','#315da8'].includes(foreground)?foreground:null,
	  fontSize:[14,16,18,22].includes(fontSize)?fontSize:null,fontFamily:fontFamily};
}
document.addEventListener('selectionchange',rememberSelection);
editor.addEventListener('blur',()=>{composing=false;rememberSelection();setTimeout(hydrateImages,0);});
editor.addEventListener('compositionstart',()=>{composing=true;clearAttachmentSelection();});
editor.addEventListener('compositionend',()=>{composing=false;dirty=true;revision++;setTimeout(hydrateImages,0);});
function clean(html){
 const doc=new DOMParser().parseFromString(html,'text/html');
 doc.querySelectorAll('script,iframe,object,embed:not([pdf_ref]),link,base,meta,form,style,svg,math').forEach(e=>e.remove());
 doc.body.querySelectorAll('*').forEach(e=>Array.from(e.attributes).forEach(a=>{
  const n=a.name.toLowerCase();
  if(['href','src','xlink:href','action','formaction'].includes(n)&&/^(?:javascript|vbscript|file|content|data):/i.test(a.value.replace(/[\u0000-\u0020]/g,''))&&!(n==='src'&&e.tagName==='IMG'&&/^data:image\/(?:png|jpeg|gif|webp);base64,/i.test(a.value)))e.removeAttribute(a.name);
  if(n.startsWith('on')||n==='srcdoc'||n==='nonce'||n==='contenteditable'||n==='autoplay'||n.startsWith('data-bn-')) e.removeAttribute(a.name);
 }));return doc.body.innerHTML;
}
window.bn={
	 replace:function(html){savedRange=null;closeMenu();clearAttachmentSelection();editor.innerHTML=clean(html);hydrateImages();dirty=false;revision++;},
	 pending:function(ids){editor.querySelectorAll('[data-bn-attachment]').forEach(e=>{if((ids||[]).includes(e.getAttribute('data-bn-attachment')))stageDeletion(e);});},
	 attachments:function(info){attachmentInfo=info||{};refreshAttachmentCards=true;hydrateImages();},
	 images:function(images){inlineImages=images||{};hydrateImages();},
	 snapshot:function(previousRevision){if(composing)return {composing:true};if(previousRevision===revision)return {dirty:false,revision:revision};return {dirty:dirty,html:snapshotHTML(),deletedIds:[...editor.querySelectorAll('[data-bn-pending]')].map(e=>e.getAttribute('data-bn-attachment')),revision:revision};},
	 formatting:formatState,
	 command:function(name,value){restoreSelection();
 // Chromium cannot insert after a terminal contenteditable=false attachment.
 if(name.startsWith('insert')||name==='checklist'){
  const selection=window.getSelection();
  if(selection.rangeCount){const range=selection.getRangeAt(0);
   if(range.collapsed&&range.startContainer===editor&&range.startOffset===editor.childNodes.length&&editor.lastElementChild?.hasAttribute('data-bn-attachment')){
    const paragraph=document.createElement('p');paragraph.append(document.createElement('br'));editor.append(paragraph);selection.collapse(paragraph,0);
   }
  }
 }
 if(name==='focus'){editor.focus();return;}
	 else if(name==='checklist'){
	  const selection=window.getSelection();const label=checklistLabel();
	  if(label){const text=document.createTextNode(label.textContent.replace(/^\s*/,''));label.replaceWith(text);selection.collapse(text,text.length);}
	  else document.execCommand('insertHTML',false,'<p><label><input type="checkbox"> 待办事项</label></p>');
	 }
	 else if(name==='clearFormatting'){
	  const selection=window.getSelection();const label=checklistLabel();
	  if(label){const text=document.createTextNode(label.textContent.replace(/^\s*/,''));label.replaceWith(text);selection.collapse(text,text.length);}
  if(queryState('insertUnorderedList'))document.execCommand('insertUnorderedList',false,null);
  if(queryState('insertOrderedList'))document.execCommand('insertOrderedList',false,null);
	  document.execCommand('removeFormat',false,null);document.execCommand('formatBlock',false,'p');document.execCommand('justifyLeft',false,null);
	 }
	 else if(name==='fontSizePx'){
	  document.execCommand('styleWithCSS',false,false);document.execCommand('fontSize',false,'7');
	  editor.querySelectorAll('font[size="7"]').forEach(node=>{node.removeAttribute('size');node.style.fontSize=value+'px';});
	 }
	 else if(name==='insertTable')document.execCommand('insertHTML',false,'<table><tbody><tr><td><br></td><td><br></td></tr><tr><td><br></td><td><br></td></tr></tbody></table><p><br></p>');
	 else if(name==='insertHighlightBlock')document.execCommand('insertHTML',false,'<p><br></p><blockquote class="bn-highlight"><p>高亮内容</p></blockquote><p><br></p>');
	 else if(name==='insertCodeBlock')document.execCommand('insertHTML',false,'<p><br></p><pre><code>代码</code></pre><p><br></p>');
	 else document.execCommand(name,false,name==='insertHTML'?clean(value||''):value||null);
 hydrateImages();dirty=true;revision++;rememberSelection();}
};
editor.addEventListener('input',()=>{dirty=true;revision++;});
editor.addEventListener('change',e=>{if(e.target.type==='checkbox'){if(e.target.checked)e.target.setAttribute('checked','');else e.target.removeAttribute('checked');dirty=true;revision++;}});
editor.addEventListener('paste',e=>{e.preventDefault();document.execCommand('insertText',false,e.clipboardData.getData('text/plain'));dirty=true;revision++;});
editor.addEventListener('drop',e=>e.preventDefault());
editor.addEventListener('click',e=>{
 const wrapper=e.target.closest('[data-bn-attachment]');if(!wrapper)return;
 if(e.target.closest('audio,button,[data-bn-pending-ui]')||menu){e.stopPropagation();return;}
 e.preventDefault();if(!wrapper.hasAttribute('data-bn-pending'))openAttachment(wrapper);
});
document.addEventListener('click',e=>{if(e.target.closest('a'))e.preventDefault();});
document.addEventListener('visibilitychange',()=>{if(document.hidden)editor.querySelectorAll('audio').forEach(a=>a.pause());});
</script></body></html>
""".trimIndent()
    }
}
