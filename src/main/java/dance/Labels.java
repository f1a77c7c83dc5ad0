package dance;

/**
 * ScoreStore reads this when it fills a new, empty store.
 */
final class Labels {

	// name written into empty score table entries
	static String emptyName = "\u041f\u0423\u0421\u0422\u041e";
}
