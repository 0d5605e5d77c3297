-- Esquema minimo de db_log que usan FrmBase, DlgBase y general.Usuario.
CREATE SCHEMA IF NOT EXISTS sh_principal;

CREATE TABLE IF NOT EXISTS sh_principal.tbl_gen_usuario (
    usuario_id     integer PRIMARY KEY,
    usuario_login  varchar(50)  NOT NULL,
    usuario_nombre varchar(150) NOT NULL
);

-- Usuario por defecto (id 1) que cargan las pantallas cuando no reciben uno.
INSERT INTO sh_principal.tbl_gen_usuario (usuario_id, usuario_login, usuario_nombre)
VALUES (1, 'admin', 'Administrador')
ON CONFLICT (usuario_id) DO NOTHING;
