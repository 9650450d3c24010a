/*
 * Names the four note views that NoteFilterPolicy.apply chooses between.
 */
package com.norrovel.app

enum class NoteFilter { ALL, FAVORITES, CHECKLISTS, TRASH }
