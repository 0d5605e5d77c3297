package aplicacion;

public class ValoresEstaticos {

//	Aqui se incluyen los valores que se van a manejar desde esta aplicaciones

//	Base de datos server
	public static String usuario_db = "postgres";
	public static String password_db = "CHANGE_ME";
	public static String url_db = System.getProperty("url_db", "jdbc:postgresql://db.example:5440/db_log"); 
	public static String url_db_alternativa = System.getProperty("url_db_alternativa", "jdbc:postgresql://db.example:5440/db_log"); //db_log
	public static String driver_db = "org.postgresql.Driver";

	public static String carpetaPrincipal = "C:\\LAC";
	public static String carpetaScan = carpetaPrincipal + "\\SCAN";
	public static String carpetaScanSeaboard = carpetaScan + "\\Seaboard";

	public static String version = "0.01"; // version de la aplicacion
	
}
