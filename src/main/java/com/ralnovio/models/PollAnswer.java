package com.ralnovio.models;

/**
 * One choice of a multiple choice poll; the id is what is sent to the server as the answer.
 */
public class PollAnswer {
	private int answerid;
	private String answer;

	public PollAnswer(int answerid, String answer) {
		this.answerid = answerid;
		this.answer = answer;
	}

	/**
	 * Returns answerid, the value sent as the answer, not a list position.
	 */
	public int getId() { return answerid; }
	public String getAnswer() { return answer; }
}
