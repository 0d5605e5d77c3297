package aplicacion;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.SQLException;
import java.util.HashMap;

import utilitarios.DBManager;

public class Aplicacion{
	public static HashMap<String,Object> conetarDB(){
		HashMap<String, Object> resultado=new HashMap<>();

		DBManager dbm=null;

		resultado.put("dbm", dbm);
		resultado.put("error", "");
		resultado.put("isConexionLocal", false);

		String url="";
		String driver="";
		String usuario="";
		String password="";

		//Obtiene los valores
		url=	ValoresEstaticos.url_db;
		driver=	ValoresEstaticos.driver_db;
		usuario=ValoresEstaticos.usuario_db;
		password=ValoresEstaticos.password_db;

		String ip=url.split("/")[2].split(":")[0];
		String puerto=url.split("/")[2].split(":")[1];

		try{
			dbm = new DBManager(url, driver, usuario, password);
			//Verifico que el server este activo
			try {
				//Primero verifico que el servidor en la url configurada esté activo
				Socket s1=new Socket();
				s1.connect(new InetSocketAddress(
						ip,
						Integer.parseInt(puerto)
						), 2000);
				s1.close();

				dbm.conectar();

				resultado.put("isConexionLocal", true);
			}
			catch (Exception ex){
				url=ValoresEstaticos.url_db_alternativa;
				dbm = new DBManager(url, driver, usuario, password);
				dbm.conectar();
				resultado.put("isConexionLocal", false);
			}
			//Si logro llegar a esta parte de codigo es porque conectó bien.
		}
		catch (ClassNotFoundException ex){
			resultado.put("error", ex.toString());
		}
		catch (SQLException ex){
			resultado.put("error", ex.toString());
		}
		catch (Exception ex){
			resultado.put("error", ex.toString());
		}

		resultado.put("dbm", dbm);

		return resultado;
	}
}
