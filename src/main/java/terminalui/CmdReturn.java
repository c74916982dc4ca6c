package terminalui;

/**
 * Enum reprezentující státy, které může způsobit vykonání příkazu.
 *
 */
public enum CmdReturn {
	/**
	 * Returned by execute; ExitCommand gives EXIT, InvalidCommand gives INVALID.
	 */
	EXIT, //ukončení programu
	SUCCESS, //úspěšně vykonaný příkaz
	INVALID, //neplatný příkaz
	MISSING_ARGUMENT, //u příkazu chyběli povinné argumenty
	INVALID_SYNTAX //některé z argumentů nebyl ve správné syntaxi
}
