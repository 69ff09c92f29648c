/*
 * This class is a read-only holder: it has getters only, and its fields are filled by Gson. Gson
 * builds it through the implicit no-arg constructor, so the initializers give empty strings and
 * lists and MC voting when a key is absent. An explicit JSON null still overwrites them.
 */
package com.caltelin.tabgame.model;

import com.caltelin.tabgame.enums.QuestType;
import com.caltelin.tabgame.enums.VotingType;

import java.util.ArrayList;
import java.util.List;

/** The quest of a waypoint, read with Gson from the server's JSON (field names as there). */
public class QuestDB {
	/**
	 * The id is 0 when the JSON has no questId.
	 */
	private long questId;
	private String name = "";
	private String description = "";
	private String task = "";
	/**
	 * The type has no default and stays null when absent.
	 */
	private QuestType lsgType;
	private List<String> descriptionSound = new ArrayList<>();
	private List<String> taskSound = new ArrayList<>();
	private String afterAnswerRight = "";
	private String afterAnswerWrong = "";
	/**
	 * The ar listener opens its scanner with this id.
	 */
	private String arSolutionId = "";
	/**
	 * If the type is absent it is MC, the same default QuestVoting uses.
	 */
	private VotingType votingType = VotingType.MC;
	private boolean exactVotes;
	private int maxVotes;
	/** Multiple choice answers or voting rows. */
	private List<String> solutions = new ArrayList<>();
	private List<String> taskPictures = new ArrayList<>();

	public long getQuestId() { return questId; }
	public String getName() { return name; }
	public String getDescription() { return description; }
	public String getTask() { return task; }
	public QuestType getLsgType() { return lsgType; }
	public List<String> getDescriptionSound() { return descriptionSound; }
	public List<String> getTaskSound() { return taskSound; }
	public String getAfterAnswerRight() { return afterAnswerRight; }
	public String getAfterAnswerWrong() { return afterAnswerWrong; }
	public String getArSolutionId() { return arSolutionId; }
	public VotingType getVotingType() { return votingType; }
	public boolean getExactVotes() { return exactVotes; }
	public int getMaxVotes() { return maxVotes; }
	/**
	 * The list itself is returned, not a copy, so a caller that changes it changes this quest. The
	 * multiple choice listener keeps its own copy.
	 */
	public List<String> getSolutions() { return solutions; }
	public List<String> getTaskPictures() { return taskPictures; }

	/**
	 * Only the id, name and type are printed, which keeps log lines short.
	 */
	@Override
	public String toString() { return "QuestDB{questId=" + questId + ", name=" + name + ", lsgType=" + lsgType + "}"; }
}
