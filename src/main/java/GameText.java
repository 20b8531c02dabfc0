/**
 * Holds the game's fixed text as static string arrays: news paragraphs, level-end goal lines split
 * into a title and a status, pickup names and tutorial prompts. There is no logic; other code
 * reads the entries by index, so the order of each array is part of its meaning.
 */
public class GameText {

	/**
	 * Public and not final, so any code can replace this label at runtime.
	 */
	public static String category = "Arrests";

	/**
	 * Ten entries of three lines each, one per entry of levelEndTitles and levelEndSubtitles.
	 */
	public static String[][] newsItems = {
		{
			"Crime is taking city streets by storm! Criminals are using hostages as shields!",
			"Old Detroit Police Department has Robocop, a new Cyborg Cop with a human brain created by OCP, to restore order.",
			"Watch out people, a new cop is in town!"
		},

		{
			"Good news! Well done Robocop! Thanks to you, order has been restored and all hostages have been saved!",
			"Reports suggest that Robocop's brain was Agent Murphy's brain, a cop killed in action!",
			"Breaking News! We are receiving reports of a shop robbery. Robocop has been dispatched!"
		},

		{
			"Robocop has recognised one of the shop robbers as Emil, a member of the gang responsible for killing Murphy!",
			"Detroit police identified Clarence Boddicker as the leader of the gang and suspect behind the crime wave.",
			"Clarence's gang is hiding in an Old Mill with hostages! Robocop was sent to rescue hostages and arrest Clarence!"
		},

		{
			"Robocop has rescued all hostages, but Clarence escaped!",
			"Documents have been found linking Clarence to a senior manager in OCP called Mr Jones.",
			"OCP is the company that created Robocop! Robocop is now on his way to OCP to investigate Mr Jones!"
		},

		{
			"Rumors suggest there was a firefight between Robocop and OCP guards!",
			"We are not sure what went wrong.",
			"Apparently Robocop is now in Mr Jones' office! "
		},

		{
			"Breaking News! OCP claims Robocop went out of control!",
			"Robocop is now looking for Clarence's hideout, an abandoned Old Mill.",
			"Will Robocop find proof confirming OCP involvement with organised crime?"
		},

		{
			"Police reports indicate that Robocop has found the Old Mill where Clarence may be hiding. ",
			"Robocop will have to eliminate all threats.",
			"Clarence will not escape again!"
		},

		{

			"It looks like Robocop has found Clarence!",
			"Will Clarence give himself up?",
			"More news as we get it!"
		},

		{

			"Robocop neutralised Clarence and his gang! Mr Jones has been linked with Clarence and the crime wave.",
			"The president of OCP has now fired Mr Jones. Directive 4 does not protect Mr Jones anymore!",
			"Robocop is on his way to Mr Jones Office!"
		},

		{
			"OCP employees are evacuating OCP HQ",
			"Witnesses say Robocop was fighting his way through OCP corridors.",
			"Robocop should be face to face with Mr Jones by now!"
		}
	};

	/**
	 * levelEndTitles and levelEndSubtitles pair by index and must stay the same length. Index 3 pairs
	 * "Mr Jones office" with "found!", while goals already ending in "!" have an empty status.
	 */
	public static String[] levelEndTitles = {"All hostages rescued!", "Emil neutralised!", "All hostages rescued!", "Mr Jones office", "ED209 destroyed!", 
          "Old Mill entrance", "All enemies", "Clarence eliminated!", "Mr Jones office", "Mr Jones defeated!"};
	
	/**
	 * The final text is the title plus its status. For example, index 5 gives "Old Mill entrance"
	 * with "found!" and index 6 gives "All enemies" with "neutralised!"; an empty status leaves
	 * the title alone.
	 */
	public static String[] levelEndSubtitles = {"", "", "", "found!", "", "found!", "neutralised!", "", "found!", ""};

	/**
	 * Seven names at indices 0 to 6, and any other index throws ArrayIndexOutOfBoundsException.
	 * Marking the array final fixes only the reference, so its elements can still be overwritten.
	 */
	public static final String[] pickupMessages = {"SHIELD", "BABY FOOD", "MONEY", "JEWELS", "LASER PISTOL", "MACHINE GUN", "SHOTGUN"};
	/**
	 * The sixteen strings pair up as eight two-line prompts, with each even index followed by the
	 * next odd one. For example, 0 and 1 form the plain shoot prompt and 14 and 15 the hostage
	 * one.
	 */
	public static final String[] tutorialText = {"Press 5", "to shoot", "Press 3 to shoot", "up-right", "Press 2 to", "shoot up", "Press 1 to shoot", "up-left", "Press 9 or 7", "to jump", "Press 8 to crouch", "and 5 to shoot", "Press 0 to", "use lift", "Walk over hostages", "to rescue them"};
}
