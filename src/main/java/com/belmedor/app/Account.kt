/*
 * Immutable value holding one page's id, name, username, status and token.
 */
package com.belmedor.app

data class Account(val pageId:String, val name:String, val username:String, val status:String, val token:String)
