/*
 * Plain holder for a question's text and the messages shown for a correct or incorrect answer.
 */
package com.galtator.model;

public class QaData {

	/**
	 * 問題文
	 */
	public String mes = "";

	/**
	 * 正解した場合のメッセージ
	 */
	public String yes = "";

	/**
	 * 不正解の場合のメッセージ
	 */
	public String no = "";

}
