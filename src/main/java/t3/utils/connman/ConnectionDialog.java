package t3.utils.connman;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import t3.utils.OperatingSystem;
import t3.utils.gui.Components;
import t3.utils.gui.ImageSource;
import t3.utils.gui.dialogs.SmartSizeDialogBase;

public class ConnectionDialog extends SmartSizeDialogBase {
	private static String IMG_INFO = "/t3/utils/fi/16x16/information-3t.png";
	private static String IMG_EYE = "/t3/utils/fc/connman/16x16/eye.png";
	private static String IMG_EYE_BLOCKED = "/t3/utils/fc/connman/16x16/eye-blocked_tn.png";
	private static String IMG_BROWSE = "/t3/utils/fc/16x16/folder_explore.png";

	private final char PWD_ECHO_CHAR_NONE = '\u0000'; 
	private final char PWD_ECHO_CHAR_ASTERISK;

	protected final GUIActionHandler manager;
	private TabFolder tabFolder;
	private TabItem tabConnection, tabAuthentication, tabSSH, tabAdvanced;

	private Text txtName;

	
	Combo comboConnectionType;
	Composite stackConnectionComposite, stackConnectionPageDirect, stackConnectionPageReplica, stackConnectionPageShard;
	private Text txtServer;
	private Text txtPort;
	private Combo comboReplicaReadPref;
	private ListViewer listReplicaMembers;
	private Button btnReplicaMembersAdd, btnReplicaMembersRemove, btnReplicaMembersDiscover, btnReplicaMembersSetPreferred;
	private Text txtServerShard, txtPortShard;
	private Combo comboShardReplicaReadPrefs;
	
	private ConnectionInfo.CONNECTION_MODES ciConnectionMode;
	private String ciServer;
	private String ciPort;
	private ConnectionInfo.REPLICA_CONNECTION_PREFS ciReplicaConnectionPreference = ConnectionInfo.REPLICA_CONNECTION_PREFS.PRIMARY;
	private ArrayList<DBReplicaMemberDescription> ciReplicaMembers = new ArrayList<DBReplicaMemberDescription>();
	
	private String ciShardServer;
	private int ciShardPort;
	private ConnectionInfo.SHARD_REPLICA_READ_PREF ciShardReplicaReadPrefs = ConnectionInfo.SHARD_REPLICA_READ_PREF.getDefault();
	
	private Text txtUserDB, txtUser, txtUserPwd;
	private ToolBar toolbarAuthenticationInfo, toolbarNonAdminUserInfo;
	private Label lblVisibleDBs, lblNonAdminUserDBsFooter;
	private Button chkVisibleDBs;
	private Text txtVisibleDBs;
	private String ciDescription;
	private boolean ciUseAuthentication;
	private String ciUserDB;
	private String ciUser;
	private char[] ciUserPassword = new char[0];
	private String[] ciVisibleDBs;

	private Button btnUseSSH;
	private Text txtSshAddress, txtSshPort, txtSshUserName;
	private Text txtSshPassword;
	private Combo comboSshAuthMode;
	private Text txtSshPrivateKeyPath;
	private Text txtSshPrivateKeyPassword;
	private Button btnSshUsePrivateKeyPassword;

	private ToolBar toolbarSshPwd, toolbarSshPrivateKey, toolbarSshPrivateKeyPwd;

	private Label lblSshPwd, lblSshPkPath, lblSshPkPassword, lblSshUsePkPasswordLayout;

	private Composite subSshPwd;

	private Composite subSshPkPath;

	private Composite subSshPkPassword;

	private boolean ciUseSSH;
	private String ciSshAddress;
	private String ciSshPort;
	private String ciSshUserName;
	private ConnectionInfo.SSH_AUTH_MODES ciSshAuthMode;
	private char[] ciSshPassword = new char[0];
	private String ciSshPrivateKeyPath;
	private char[] ciSshPrivateKeyPassword = new char[0];
	private boolean ciSshUsePrivateKeyPassword;
	private Button btnUseSSL;
	private Button btnAcceptSelfSignedCerts;
	private boolean ciUseSSL, ciAcceptSelfSignedCerts;
	private Button btnUseAuthentication;

	private Text txtAdvancedMaxConnectionIdleTime;

	private int ciAdvancedMaxConnectionIdleTime;

	private Button btnTestConnect;
	
	public ConnectionDialog(Shell parentShell,
			GUIActionHandler manager) {
		
		super(parentShell);

		setBlockOnOpen(true);
		setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.RESIZE | SWT.APPLICATION_MODAL);
		
		this.manager = manager;
		
		if (OperatingSystem.isMac() || OperatingSystem.isWindows()) {
			PWD_ECHO_CHAR_ASTERISK = '\u25CF';
		} else {
			PWD_ECHO_CHAR_ASTERISK = '*';
		}
	}

	/**
	 * Configure the shell.
	 * @param newShell
	 */
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
	}

	protected void setConnectionInfo(ConnectionInfo connectionInfo) {
		cacheSettingsFromConnectionInfo(connectionInfo);
	}

	public void wipeCachedPasswords() {
		Arrays.fill(ciUserPassword, ' ');
		Arrays.fill(ciSshPassword, ' ');
		Arrays.fill(ciSshPrivateKeyPassword, ' ');
	}

	public ConnectionInfo getConnectionInfo() {
		final ConnectionInfo connInfo = new ConnectionInfo();
		connInfo.isOneOff = false;
		connInfo.name = ciDescription;
		connInfo.setConnectionMode(ciConnectionMode);
		connInfo.server = ciServer;
		connInfo.port = ciPort;
		connInfo.setReplicaConnectionPrefs(ciReplicaConnectionPreference);
		connInfo.setReplicaMembers(ciReplicaMembers.toArray(new DBReplicaMemberDescription[ciReplicaMembers.size()]));
		connInfo.setShardPort(ciShardPort);
		connInfo.setShardServer(ciShardServer);
		connInfo.setShardReplicaReadPrefs(ciShardReplicaReadPrefs);
		connInfo.useAuthentication = ciUseAuthentication;
		connInfo.userDB = ciUserDB;
		connInfo.userName = ciUser;
		connInfo.visibleDatabases = ciVisibleDBs;
		connInfo.setUseSSH(ciUseSSH);
		connInfo.setSshUserName(ciSshUserName);
		connInfo.setSshPort(ciSshPort);
		connInfo.setSshAddress(ciSshAddress);
		connInfo.setSshAuthMode(ciSshAuthMode);
		connInfo.setSshPrivateKeyPath(ciSshPrivateKeyPath);
		connInfo.setUseSshPrivateKeyPassword(ciSshUsePrivateKeyPassword);
		connInfo.setUseSSL(ciUseSSL);
		connInfo.setAcceptSelfSignedCerts(ciAcceptSelfSignedCerts);
		
		boolean persistPwd = (ciUserPassword.length > 0 || ciSshPassword.length > 0 || ciSshPrivateKeyPassword.length > 0);
		connInfo.setUserPassword(ciUserPassword, persistPwd);
		connInfo.setSshPassword(ciSshPassword, persistPwd );
		connInfo.setSshPrivateKeyPassword(ciSshPrivateKeyPassword, persistPwd);
		connInfo.setAdvancedMaxConnectionIdleTime(ciAdvancedMaxConnectionIdleTime);
		
		return connInfo;
	}

	private void fillShellFromConnectionInfoCache() {
		txtName.setText(ciDescription);

		txtServer.setText(ciServer);
		txtPort.setText(ciPort);
		switch (ciReplicaConnectionPreference) {
		case PRIMARY:
			comboReplicaReadPref.select(0);
			break;
		case SECONDARY:
			comboReplicaReadPref.select(1);
			break;
		case PREFERRED:
			comboReplicaReadPref.select(2);
			break;
		default:
			break;
		}
		listReplicaMembers.setInput(ciReplicaMembers);
		listReplicaMembers.refresh(true);
		
		txtServerShard.setText(ciShardServer);
		txtPortShard.setText("" + ciShardPort);
		switch (ciShardReplicaReadPrefs) {
		case PRIMARY:
			comboShardReplicaReadPrefs.select(0);
			break;
		case PRIMARY_PREFERRED:
			comboShardReplicaReadPrefs.select(1);
			break;
		case SECONDARY:
			comboShardReplicaReadPrefs.select(2);
			break;
		case SECONDARY_PREFERRED:
			comboShardReplicaReadPrefs.select(3);
			break;
		case NEAREST:
			comboShardReplicaReadPrefs.select(4);
			break;
		}
		
		StackLayout connCompositeLayout = (StackLayout)stackConnectionComposite.getLayout(); 
		switch (ciConnectionMode) {
		case DIRECT:
			comboConnectionType.select(0);
			connCompositeLayout.topControl = stackConnectionPageDirect;
			break;
		case REPLICA:
			comboConnectionType.select(1);
			connCompositeLayout.topControl = stackConnectionPageReplica;
			break;
		case SHARD:
			comboConnectionType.select(2);
			connCompositeLayout.topControl = stackConnectionPageShard;
			break;
		}
		stackConnectionComposite.layout();
		
		btnUseAuthentication.setSelection(ciUseAuthentication);
		txtUserDB.setText(ciUserDB);
		txtUser.setText(ciUser);
		txtUserPwd.setTextChars(ciUserPassword);
		if (ciUseAuthentication) {
			txtUserDB.setEnabled(true);
			txtUser.setEnabled(true);
			txtUserPwd.setEnabled(true);
			toolbarAuthenticationInfo.setEnabled(true);
			chkVisibleDBs.setEnabled(true);
			chkVisibleDBs.setSelection(ciVisibleDBs.length > 0);
			lblVisibleDBs.setVisible(ciVisibleDBs.length > 0);
			txtVisibleDBs.setVisible(ciVisibleDBs.length > 0);
			lblNonAdminUserDBsFooter.setVisible(ciVisibleDBs.length > 0);
			toolbarNonAdminUserInfo.setEnabled(true);
			txtVisibleDBs.setText(ConnectionInfo.getVisibleDatabasesAsString(ciVisibleDBs));
		}

		btnUseSSH.setSelection(ciUseSSH);
		txtSshAddress.setText(ciSshAddress);
		txtSshPort.setText(ciSshPort);
		txtSshUserName.setText(ciSshUserName);
		switch (ciSshAuthMode) {
		case PASSWORD: comboSshAuthMode.select(0); break;
		case PRIVATE_KEY: comboSshAuthMode.select(1); break;
		default: break;
		}
		handleSshAuthModeComboChange();
		setSshControlsEnabled(ciUseSSH);
		
		btnUseSSL.setSelection(ciUseSSL);
		btnAcceptSelfSignedCerts.setSelection(ciAcceptSelfSignedCerts);
		setSSLControlsEnabled(ciUseSSL);
		
		txtAdvancedMaxConnectionIdleTime.setText(Integer.toString(ciAdvancedMaxConnectionIdleTime));
	}

	private void cacheSettingsFromConnectionInfo(ConnectionInfo info) {
		ciDescription = info.getName();
		ciConnectionMode = info.getConnectionMode(); 
		ciServer = info.getServer();
		ciPort = info.getPort();
		ciReplicaConnectionPreference = info.getReplicaConnectionPrefs();
		ciReplicaMembers = new ArrayList<DBReplicaMemberDescription>(Arrays.asList(info.getReplicaMembers()));
		ciShardPort = info.getShardPort();
		ciShardServer = info.getShardServer();
		ciShardReplicaReadPrefs = info.getShardReplicaReadPrefs();
		ciUseAuthentication = info.isUseAuthentication();
		ciUserDB = info.getUserDB();
		ciUser = info.getUserName();
		ciUserPassword = info.getUserPassword();
		ciVisibleDBs = info.getVisibleDatabases();
		
		ciSshAddress = info.getSshAddress();
		ciSshPort = info.getSshPort();
		ciSshUserName = info.getSshUserName();
		ciSshAuthMode = info.getSshAuthMode();
		ciSshPassword = info.getSSHPassword();
		ciSshPrivateKeyPath = info.getSshPrivateKeyPath();
		ciSshPrivateKeyPassword = info.getSshPrivateKeyPassword();
		ciSshUsePrivateKeyPassword = info.isUseSshPrivateKeyPassword();
		ciUseSSH = info.isUseSSH();
		
		ciUseSSL = info.isUseSSL();
		ciAcceptSelfSignedCerts = info.isAcceptSelfSignedCerts();
		
		ciAdvancedMaxConnectionIdleTime = info.getAdvancedMaxConnectionIdleTime();
	}

	protected void updateCacheSettingsFromShell() throws Exception {
		ciDescription = txtName.getText().trim();
		
		switch (comboConnectionType.getSelectionIndex()) {
		case 0: ciConnectionMode = ConnectionInfo.CONNECTION_MODES.DIRECT; break;
		case 1: ciConnectionMode = ConnectionInfo.CONNECTION_MODES.REPLICA; break;
		case 2: ciConnectionMode = ConnectionInfo.CONNECTION_MODES.SHARD; break;
		}
		ciServer = txtServer.getText().trim();
		ciPort = txtPort.getText().trim();
		switch (comboReplicaReadPref.getSelectionIndex()) {
		case 0: ciReplicaConnectionPreference = ConnectionInfo.REPLICA_CONNECTION_PREFS.PRIMARY; break;
		case 1: ciReplicaConnectionPreference = ConnectionInfo.REPLICA_CONNECTION_PREFS.SECONDARY; break;
		case 2: ciReplicaConnectionPreference = ConnectionInfo.REPLICA_CONNECTION_PREFS.PREFERRED; break;
		}
		switch (comboShardReplicaReadPrefs.getSelectionIndex()) {
		case 0: ciShardReplicaReadPrefs = ConnectionInfo.SHARD_REPLICA_READ_PREF.PRIMARY; break;
		case 1: ciShardReplicaReadPrefs = ConnectionInfo.SHARD_REPLICA_READ_PREF.PRIMARY_PREFERRED; break;
		case 2: ciShardReplicaReadPrefs = ConnectionInfo.SHARD_REPLICA_READ_PREF.SECONDARY; break;
		case 3: ciShardReplicaReadPrefs = ConnectionInfo.SHARD_REPLICA_READ_PREF.SECONDARY_PREFERRED; break;
		case 4: ciShardReplicaReadPrefs = ConnectionInfo.SHARD_REPLICA_READ_PREF.NEAREST; break;
		}
		try {
			ciShardPort = Integer.parseInt(txtPortShard.getText().trim());
		} catch (NumberFormatException ife) {
			if (ciConnectionMode.equals(ConnectionInfo.CONNECTION_MODES.SHARD)) {
				throw new Exception("The mongos port number is invalid: " + txtPortShard.getText().trim() + "\n" + ife.getMessage());
			}
			else {
				ciShardPort = 27017;
			}
		}
		ciShardServer =	txtServerShard.getText().trim();

		ciUseAuthentication = btnUseAuthentication.getSelection();
		ciUserDB = txtUserDB.getText().trim();
		ciUser = txtUser.getText().trim();
		ciUserPassword = txtUserPwd.getTextChars();
		if (chkVisibleDBs.getSelection()) {
			ciVisibleDBs = ConnectionInfo.extractVisibleDatabases(txtVisibleDBs.getText());
		} else {
			ciVisibleDBs = new String[0];
		}
		
		ciUseSSL = btnUseSSL.getSelection();
		ciAcceptSelfSignedCerts = btnAcceptSelfSignedCerts.getSelection();

		ciSshAddress = txtSshAddress.getText().trim();
		ciSshPort = txtSshPort.getText().trim();
		ciSshUserName = txtSshUserName.getText().trim();
		ciUseSSH = btnUseSSH.getSelection();
		if (comboSshAuthMode.getSelectionIndex() == 0)
			ciSshAuthMode = ConnectionInfo.SSH_AUTH_MODES.PASSWORD;
		else
			ciSshAuthMode = ConnectionInfo.SSH_AUTH_MODES.PRIVATE_KEY;
		switch(ciSshAuthMode) {
		case PASSWORD:
			if (null != txtSshPassword && !txtSshPassword.isDisposed())
				ciSshPassword = txtSshPassword.getTextChars();
			break;
		case PRIVATE_KEY:
			if (null != txtSshPrivateKeyPassword && !txtSshPrivateKeyPassword.isDisposed())
				ciSshPrivateKeyPassword = txtSshPrivateKeyPassword.getTextChars();
			if (null != txtSshPrivateKeyPath && !txtSshPrivateKeyPath.isDisposed())
				ciSshPrivateKeyPath = txtSshPrivateKeyPath.getText();
			if (null != btnSshUsePrivateKeyPassword && !btnSshUsePrivateKeyPassword.isDisposed()) {
				ciSshUsePrivateKeyPassword = !btnSshUsePrivateKeyPassword.getSelection();
			}
			break;
		}
		try {
			ciAdvancedMaxConnectionIdleTime = Integer.parseInt(txtAdvancedMaxConnectionIdleTime.getText().trim());
		} catch (NumberFormatException ife) {
			txtAdvancedMaxConnectionIdleTime.setText("0");
			ciAdvancedMaxConnectionIdleTime = 0;
		}
	}

	/**
	 * Create contents of the dialog.
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		
		GridData gd_container = new GridData(GridData.FILL_BOTH);
		gd_container.minimumWidth = 550;
		container.setLayoutData(gd_container);
		
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		layout.horizontalSpacing = 10;
		layout.verticalSpacing = 10;
		container.setLayout(layout);
		
		Label lblName = new Label(container, SWT.NONE);
		lblName.setText("Enter a name for this connection:");
		
		txtName = new Text(container, SWT.BORDER);
		txtName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		tabFolder = new TabFolder(container, SWT.NONE);
		tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		tabConnection = new TabItem(tabFolder, SWT.NONE);
		tabConnection.setText("Server");
		createServerTab();

		tabAuthentication = new TabItem(tabFolder, SWT.NONE);
		tabAuthentication.setText("Authentication");
		createAuthenticationTab();

		tabSSH = new TabItem(tabFolder, SWT.NONE);
		tabSSH.setText("SSL");
		createSSLTab();
		
		tabSSH = new TabItem(tabFolder, SWT.NONE);
		tabSSH.setText("SSH Tunnel");
		createSSHTab();
		
		tabAdvanced = new TabItem(tabFolder, SWT.NONE);
		tabAdvanced.setText("Advanced");
		createAdvancedTab();
		
		container.pack(true);
		return container;
	}

	@Override
	protected void updateContents() {
		listReplicaMembers.setInput(ciReplicaMembers);
	
		fillShellFromConnectionInfoCache();
	}

	/**
	 * Create contents of the button bar.
	 * @param parent
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		parent.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		btnTestConnect = createButton(parent, IDialogConstants.NO_ID, "&Test Connection", true);
		btnTestConnect.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setButtonsEnabled(false);
				
				try {
					updateCacheSettingsFromShell();
				} catch (Exception ex) {
					MessageDialog.openError(getShell(), "Error", ex.getMessage());
					setButtonsEnabled(true);
					return;
				}

				boolean requestAccepted = manager.connect(getConnectionInfo(), GUIActionHandler.ConnectionMode.TEST_CONNECTION);
				if (!requestAccepted)
					setButtonsEnabled(true);
			}
		});
		
		Label spacer = new Label(parent, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		((GridLayout)parent.getLayout()).numColumns++;
		((GridLayout)parent.getLayout()).makeColumnsEqualWidth = false;
		
		Button btnSave = createButton(parent, IDialogConstants.OK_ID, "&Save",
				true);
		
		btnSave.setToolTipText("CTRL + Enter or Cmd + Enter");
		
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected void cancelPressed() {
		if (manager.isConnecting()) {
			manager.cancelConnect();
			setButtonsEnabled(true);
			setReplicaControlsEnabled(true);
		} else {
			wipeCachedPasswords();
			super.cancelPressed();
		}
	}
	
	@Override
	protected void okPressed() {
		try {
			updateCacheSettingsFromShell();
		} catch (Exception ex) {
			MessageDialog.openError(getShell(), "Error", ex.getMessage());
			return;
		}
		
		if (ciConnectionMode.equals(ConnectionInfo.CONNECTION_MODES.REPLICA)
				&& ciReplicaConnectionPreference.equals(ConnectionInfo.REPLICA_CONNECTION_PREFS.PREFERRED)) {
			boolean preferredWasSet = false;
			for (DBReplicaMemberDescription member : ciReplicaMembers) {
				if (member.isPreferred()){
					preferredWasSet = true;
					break;
				}
			}
			if (!preferredWasSet) {
				MessageDialog.openWarning(getShell() , "Connection Details", "Please review the configuration of your replica set connection."
							+ "\n\n"
							+ "The preferred member of the replica set was not specified.");
				return;
			}
		}
		
		super.okPressed();
	}
	
	private boolean importURI(String uri, boolean showErrors) {
		try {
			ConnectionInfo info = manager.fromUri(uri.trim());
			info.setName(txtName.getText().trim()); 
			cacheSettingsFromConnectionInfo(info);
			fillShellFromConnectionInfoCache();
			return true;
		} catch (Exception ex) {
			if (showErrors) {
				MessageDialog.openInformation(getShell(), "Failed to import the URI", ex.getMessage());
			}
			return false;
		}
	}

	private void createServerTab() {
		Composite connectionContainer = new Composite(tabFolder, SWT.NONE);
		tabConnection.setControl(connectionContainer);
		GridLayout layout = new GridLayout(4, false);
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		layout.horizontalSpacing = 10;
		layout.verticalSpacing = 5;
		layout.marginTop = 10;
		connectionContainer.setLayout(layout);

		Label lblConnectionType = new Label(connectionContainer, SWT.NONE);
		lblConnectionType.setText("Connection Type:");
		
		comboConnectionType = new Combo(connectionContainer, SWT.DROP_DOWN | SWT.READ_ONLY);
		GridData gd_comboConnectionType = new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1);
		comboConnectionType.setLayoutData(gd_comboConnectionType);
		comboConnectionType.setItems(new String[] {"Direct Connection", "Replica Set", "Sharded Cluster (mongos)"});
		comboConnectionType.select(0);
		comboConnectionType.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleConnectionTypeChange();
			}
		});
			
		Label separator = new Label(connectionContainer, SWT.SEPARATOR | SWT.HORIZONTAL);
	    separator.setLayoutData(GridDataFactory.fillDefaults().span(4, 1).grab(true, false).indent(0,5).create());
	    
		stackConnectionComposite = new Composite(connectionContainer, SWT.NONE);
		stackConnectionComposite.setLayoutData(GridDataFactory.fillDefaults().span(4, 1).indent(0,5).grab(true, false).create());
		StackLayout stackConnectionLayout = new StackLayout();
		stackConnectionComposite.setLayout(stackConnectionLayout);
		stackConnectionPageDirect = createConnectionPageDirect(stackConnectionComposite);
		stackConnectionPageReplica = createConnectionPageReplica(stackConnectionComposite);
		stackConnectionPageShard = createConnectionPageShard(stackConnectionComposite);
		stackConnectionLayout.topControl = stackConnectionPageDirect;
		
		Composite buffer = new Composite(connectionContainer, SWT.NONE);
		buffer.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).span(4, 1).hint(0,0).create());
		
		Label separator2 = new Label(connectionContainer, SWT.SEPARATOR | SWT.HORIZONTAL);
		separator2.setLayoutData(GridDataFactory.fillDefaults().span(4,1).grab(true, false).indent(0, 0).create());
		
		Composite subComposite = new Composite(connectionContainer, SWT.NONE);
		subComposite.setLayoutData(GridDataFactory.fillDefaults().span(4, 1).indent(0, 5).grab(true, false).create());
		GridLayout gl_composite = new GridLayout(2, false);
		gl_composite.horizontalSpacing = 15;
		gl_composite.verticalSpacing = 15;
		gl_composite.marginWidth = 0;
		gl_composite.marginHeight = 0;
		gl_composite.marginBottom = 0;
		gl_composite.marginTop = 0;
		subComposite.setLayout(gl_composite);
		
		Button btnFromURI = new Button(subComposite, SWT.PUSH);
		setButtonLayoutData(btnFromURI);
		btnFromURI.setText("&From URI...");
		btnFromURI.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {				
				InputDialog dlg = new InputDialog(getShell(), "Import URI", "Enter your connection URI:", "", null);
				if (dlg.open() == Window.OK) {
					importURI(dlg.getValue().trim(), true);
				}
			}
		});
		
		Link lblFromURI = new Link(subComposite, SWT.WRAP);
		GridData gd_lblFromURI = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		lblFromURI.setLayoutData(gd_lblFromURI);
		lblFromURI.setText("Use this option to import connection details from a URI");
		
		Button btnToURI = new Button(subComposite, SWT.PUSH);
		setButtonLayoutData(btnToURI);
		btnToURI.setText("To &URI...");
		btnToURI.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					updateCacheSettingsFromShell();
				} catch (Exception ex) {
					MessageDialog.openError(getShell(), "Error", ex.getMessage());
					return;
				}

				ConnectionInfo connectionInfo = getConnectionInfo();
				ToUriDialog dialog = new ToUriDialog(getShell());
				dialog.setConnectionInfo(connectionInfo);
				dialog.setManager(manager);
				dialog.setShellText("Export URI");
				dialog.open();
			}
		});
		
		Link lblToURI = new Link(subComposite, SWT.WRAP);
		GridData gd_lblToURI = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		lblToURI.setLayoutData(gd_lblToURI);
		lblToURI.setText("Use this option to export complete connection details to a URI");
	}

	private void handleConnectionTypeChange() {
		StackLayout layout = (StackLayout)stackConnectionComposite.getLayout();
		switch (comboConnectionType.getSelectionIndex()) {
		case 0:
			txtServer.setText(txtServerShard.getText());
			txtPort.setText(txtPortShard.getText());			
			layout.topControl = stackConnectionPageDirect;
			break;
		case 1:
			layout.topControl = stackConnectionPageReplica;
			break;
		case 2: 
			txtServerShard.setText(txtServer.getText());
			txtPortShard.setText(txtPort.getText());
			layout.topControl = stackConnectionPageShard;
			break;
		default:
			break;
		}
		stackConnectionComposite.layout();
	}
	
	private Composite createConnectionPageReplica(Composite parent) {
		final Composite page = new Composite(parent, SWT.NONE);

		page.setLayout(GridLayoutFactory.fillDefaults().numColumns(4).spacing(10, 5).create());

		final Label lblReplicaReadPref = new Label(page, SWT.NONE);
		lblReplicaReadPref.setText("Connect to:");
		
		comboReplicaReadPref = new Combo(page, SWT.DROP_DOWN | SWT.READ_ONLY);
		GridData gd_comboReplicaReadPref = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		comboReplicaReadPref.setLayoutData(gd_comboReplicaReadPref);
		comboReplicaReadPref.setItems(new String[] {"The Primary", "Any Secondary", "The Preferred Member"});
		comboReplicaReadPref.select(0);
		comboReplicaReadPref.setData("prevSelection", comboReplicaReadPref.getSelectionIndex());
		
		ToolBar toolbarInfo = new ToolBar(page, SWT.FLAT);
		toolbarInfo.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		final ToolItem tbitInfo = new ToolItem(toolbarInfo, SWT.PUSH);
		tbitInfo.setImage(ImageSource.getImage(IMG_INFO));
		tbitInfo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Shell infoPopup = Components.createInfoPopup(getShell(), 
						"Primary:\nThe state of the replica set will be refreshed on every connect. You'll be connected to the current primary." +
						"\n\nAny Secondary:\nThe state of the replica set will be refreshed on every connect. You'll be connected to one of your secondaries." +
						"\n\nPreferred Member:\nYou'll always be connected to your preferred server regardless of it's current role and state.", 
						400, 200, toolbarInfo);
				infoPopup.setVisible(true);
				infoPopup.setFocus();
			}
		});
		
		Label lblReplicaSeeds = new Label(page, SWT.NONE);
		lblReplicaSeeds.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		lblReplicaSeeds.setText("Members:");
		
		Composite replicaListSubContainer = new Composite(page, SWT.NONE);
		replicaListSubContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 2));
		final GridLayout subLayout = new GridLayout(2, false);
		subLayout.marginHeight = 0;
		subLayout.marginWidth = 0;
		subLayout.horizontalSpacing = 10;
		subLayout.verticalSpacing = 5;
		subLayout.marginTop = 0;
		replicaListSubContainer.setLayout(subLayout);
		
		listReplicaMembers = new ListViewer(replicaListSubContainer, SWT.MULTI | SWT.V_SCROLL | SWT.BORDER);
		GridData gd_listReplicaMembers = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 4);
		listReplicaMembers.getList().setLayoutData(gd_listReplicaMembers);
		listReplicaMembers.setContentProvider(new ArrayContentProvider());
		listReplicaMembers.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				if (null != element 
						&& element instanceof DBReplicaMemberDescription) {
					DBReplicaMemberDescription member = (DBReplicaMemberDescription)element;
					return String.format("%s:%d %s%s", member.getHost(), member.getPort(),
							(null != member.getRecentState().stateStr 
								&& member.getRecentState().stateStr.length() > 0) 
									? "[" + member.getRecentState().stateStr + "]" 
									: "",
							(member.isPreferred()) ? " (preferred)" : ""
					);
				} else if (null != element) {
					Logger.error("Expedted DBReplicaMemberDescription but received " + element.getClass().toString());
				}
				return "<invalid entry>";
			}
		});

		listReplicaMembers.setSorter(new ViewerSorter());
		listReplicaMembers.addOpenListener(new IOpenListener() {
			@Override
			public void open(OpenEvent event) {
				IStructuredSelection selection = (IStructuredSelection)listReplicaMembers.getSelection();
				if (selection.size() != 1) {
					return;
				}
				
				NewServerDialog editServerDialog = new NewServerDialog(getShell());
				editServerDialog.setShellText("Edit Replica Set Member");
				DBReplicaMemberDescription openServer = (DBReplicaMemberDescription)selection.getFirstElement();
				editServerDialog.setInitialValue(openServer);
				int result = editServerDialog.open();
				DBServerDescription newServerInfo = editServerDialog.getValue();
				if (Window.OK == result 
						&& !newServerInfo.toString().equals(openServer.toString())) {
					DBReplicaMemberDescription editedServer = DBReplicaMemberDescription.fromDBServerDescription(newServerInfo);
					editedServer.setPreferred(openServer.isPreferred());
					boolean added = addNewReplicaMember(editedServer);
					if (added) {
						/* 
						 * When the user is changing the port or host, we may 
						 * receive a conflict (by adding a host:port that is 
						 * already present in the list) 
						 */
						ciReplicaMembers.remove(openServer);
					} else {
						MessageDialog.openInformation(getShell(), "Edit Replica Set Member", 
								String.format("The server '%s' is in your list already. The edit was ignored.", newServerInfo.toString()));
					}
					listReplicaMembers.refresh();			
				}				
			}});
		
		btnReplicaMembersAdd = new Button(replicaListSubContainer, SWT.PUSH);
		btnReplicaMembersAdd.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));
		btnReplicaMembersAdd.setText("&Add...");
		btnReplicaMembersAdd.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				NewServerDialog newServerDialog = new NewServerDialog(getShell());
				newServerDialog.setShellText("Add New Replica Set Member");
				IStructuredSelection selection = (IStructuredSelection)listReplicaMembers.getSelection();
				if (selection.size() > 0) {
					DBReplicaMemberDescription template = (DBReplicaMemberDescription)selection.getFirstElement();
					newServerDialog.setInitialValue(template);
				} else {
					DBReplicaMemberDescription serverDescription = new DBReplicaMemberDescription();
					serverDescription.setHost(txtServer.getText());
					try {
						serverDescription.setPort(Integer.parseInt(txtPort.getText()));
					} catch (NumberFormatException ex) {
						Logger.error("Failed to parse the port number {0}", txtPort.getText());
					}
					newServerDialog.setInitialValue(serverDescription);
				}
					
				int result = newServerDialog.open();
				if (Window.OK == result) {
					DBServerDescription newServer = newServerDialog.getValue();
					if (null != newServer) {
						DBReplicaMemberDescription newMember = DBReplicaMemberDescription.fromDBServerDescription(newServer);
						addNewReplicaMember(newMember);			
						listReplicaMembers.refresh();
						listReplicaMembers.setSelection(new StructuredSelection(newMember)); //Select the new member
					}
				}
			}
		});
		
		btnReplicaMembersRemove = new Button(replicaListSubContainer, SWT.PUSH);
		btnReplicaMembersRemove.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));
		btnReplicaMembersRemove.setText("&Remove");
		btnReplicaMembersRemove.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection selection = (IStructuredSelection)listReplicaMembers.getSelection();
				if (selection.size() > 0) {
					ciReplicaMembers.removeAll(selection.toList());
					listReplicaMembers.refresh();
				}
			}
		});
		
		btnReplicaMembersDiscover = new Button(replicaListSubContainer, SWT.PUSH);
		btnReplicaMembersDiscover.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));
		btnReplicaMembersDiscover.setText("&Discover");
		btnReplicaMembersDiscover.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (ciReplicaMembers.size() == 0) {
					MessageDialog.openInformation(getShell(), "Discover Replica Set Members", 
							"The Replica Set Discovery feature needs at least one seed server to work.\n\nPlease add at least one replica set member to the list.");
					return;
				}
				
				setButtonsEnabled(false);
				setReplicaControlsEnabled(false);
				
				try {
					updateCacheSettingsFromShell();
				} catch (Exception ex) {
					//ignore
				}
				boolean requestAccepted = manager.beginDiscoverReplicaSet(getConnectionInfo());
				if (!requestAccepted) {
					setButtonsEnabled(true);
					setReplicaControlsEnabled(true);
				}
			}
		});
		
		btnReplicaMembersSetPreferred = new Button(replicaListSubContainer, SWT.PUSH);
		btnReplicaMembersSetPreferred.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));
		btnReplicaMembersSetPreferred.setText("&Set Preferred");
		btnReplicaMembersSetPreferred.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection selection = (IStructuredSelection)listReplicaMembers.getSelection();
				if (selection.size() != 1) {
					return;
				}
				DBReplicaMemberDescription selected = (DBReplicaMemberDescription)selection.getFirstElement();
				for (DBReplicaMemberDescription member : ciReplicaMembers) { //Set the new one, clear the old ones
					member.setPreferred(member.equals(selected));
				}
				listReplicaMembers.refresh(true);
			}
		});

		new Label(page, SWT.NONE); //Dummy
		
		Label lblDummy = new Label(page, SWT.NONE);
		lblDummy.setText("Connection Type:");
		lblDummy.setVisible(false);
		
		return page;
	}

	private Composite createConnectionPageDirect(Composite parent) {
		Composite page = new Composite(parent, SWT.NONE);

		page.setLayout(GridLayoutFactory.fillDefaults().numColumns(4).spacing(10, 5).create());

		Label lblServer = new Label(page, SWT.NONE);
		lblServer.setText("Server:");
		
		txtServer = new Text(page, SWT.BORDER);
		txtServer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblPort = new Label(page, SWT.NONE);
		lblPort.setText("Port:");

		txtPort = new Text(page, SWT.BORDER);
		GridData gd_txtPort = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_txtPort.widthHint = 50;
		txtPort.setLayoutData(gd_txtPort);

		Label lblDummy = new Label(page, SWT.NONE);
		lblDummy.setText("Connection Type:");
		lblDummy.setVisible(false);
		
		Label lblInfo = new Label(page, SWT.NONE);
		lblInfo.setText("Enter the host name or IP address and the port of your mongodb server");
		lblInfo.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));
	
		return page;
	}

	private Composite createConnectionPageShard(Composite parent) {
		Composite page = new Composite(parent, SWT.NONE);

		page.setLayout(GridLayoutFactory.fillDefaults().numColumns(4).spacing(10, 5).create());

		Label lblServer = new Label(page, SWT.NONE);
		lblServer.setText("Server:");
		
		txtServerShard = new Text(page, SWT.BORDER);
		txtServerShard.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblPort = new Label(page, SWT.NONE);
		lblPort.setText("Port:");

		txtPortShard = new Text(page, SWT.BORDER);
		GridData gd_txtPort = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_txtPort.widthHint = 50;
		txtPortShard.setLayoutData(gd_txtPort);

		Label lblDummy = new Label(page, SWT.NONE);
		lblDummy.setText("Connection Type:");
		lblDummy.setVisible(false);

		Label lblInfo = new Label(page, SWT.NONE);
		lblInfo.setText("Enter the host name or IP address and the port of your mongos instance");
		lblInfo.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));
		
		Label lblSpace = new Label(page, SWT.NONE);
		lblSpace.setLayoutData(GridDataFactory.fillDefaults().span(5, 1).create());

		Label lblReplicaReadPref = new Label(page, SWT.NONE);
		lblReplicaReadPref.setText("Read Preference:");
		
		Composite readPrefsHost = new Composite(page, SWT.NONE);
		readPrefsHost.setLayoutData(GridDataFactory.fillDefaults().span(3, 1).grab(true, false).create());
		readPrefsHost.setLayout(GridLayoutFactory.fillDefaults().numColumns(2).spacing(10, 5).margins(0, 0).create());
		
		comboShardReplicaReadPrefs = new Combo(readPrefsHost, SWT.DROP_DOWN | SWT.READ_ONLY);
		GridData gd_comboShardReplicaReadPrefs = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		comboShardReplicaReadPrefs.setLayoutData(gd_comboShardReplicaReadPrefs);
		comboShardReplicaReadPrefs.setItems(new String[] {"primary", "primaryPreferred", "secondary", "secondaryPreferred", "nearest"});
		comboShardReplicaReadPrefs.setData("prevSelection", comboShardReplicaReadPrefs.getSelectionIndex());
		
		ToolBar toolbarInfo = new ToolBar(readPrefsHost, SWT.FLAT);
		toolbarInfo.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		final ToolItem tbitInfo = new ToolItem(toolbarInfo, SWT.PUSH);
		tbitInfo.setImage(ImageSource.getImage(IMG_INFO));
		tbitInfo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Shell infoPopup = Components.createInfoPopup(getShell(), 
						"Read Preference will be applied if you're connecting to a Replica Set that's behind a mongos.", 
						400, 200, toolbarInfo);
				infoPopup.setVisible(true);
				infoPopup.setFocus();
			}
		});
		
		return page;
	}

	private void createAuthenticationTab() {
		Composite authenticationContainer = new Composite(tabFolder, SWT.NONE);
		tabAuthentication.setControl(authenticationContainer);
		GridLayout layout = new GridLayout(4, false);
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		layout.horizontalSpacing = 10;
		layout.verticalSpacing = 5;
		layout.marginTop = 10;
		authenticationContainer.setLayout(layout);
		
		btnUseAuthentication = new Button(authenticationContainer, SWT.CHECK);
		btnUseAuthentication.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 4, 1));
		btnUseAuthentication.setText("&Use authentication");
		btnUseAuthentication.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				boolean enabled = btnUseAuthentication.getSelection();
				txtUserDB.setEnabled(enabled);
				txtUser.setEnabled(enabled);
				txtUserPwd.setEnabled(enabled);
				toolbarAuthenticationInfo.setEnabled(enabled);
				chkVisibleDBs.setEnabled(enabled);
				toolbarNonAdminUserInfo.setEnabled(enabled);
			}
		});
		
		new Label(authenticationContainer, SWT.NONE); //Dummy
		new Label(authenticationContainer, SWT.NONE); //Dummy
		new Label(authenticationContainer, SWT.NONE); //Dummy
		new Label(authenticationContainer, SWT.NONE); //Dummy
		
		Label lblUserDB = new Label(authenticationContainer, SWT.NONE);
		lblUserDB.setText("User DB:");
		
		txtUserDB = new Text(authenticationContainer, SWT.BORDER);
		txtUserDB.setEnabled(false);
		txtUserDB.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		
		new Label(authenticationContainer, SWT.NONE); //Dummy
		Label lblTheDatabaseWhere = new Label(authenticationContainer, SWT.NONE);
		lblTheDatabaseWhere.setText("The database where the user is defined");
		
		new Label(authenticationContainer, SWT.NONE); //Dummy
		new Label(authenticationContainer, SWT.NONE); //Dummy
		new Label(authenticationContainer, SWT.NONE); //Dummy
		new Label(authenticationContainer, SWT.NONE); //Dummy

		new Label(authenticationContainer, SWT.NONE); //Dummy
		new Label(authenticationContainer, SWT.NONE); //Dummy
		
		Label lblUserName = new Label(authenticationContainer, SWT.NONE);
		lblUserName.setText("User name:");
		
		txtUser = new Text(authenticationContainer, SWT.BORDER);
		txtUser.setEnabled(false);
		txtUser.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		
		Label lblPassword = new Label(authenticationContainer, SWT.NONE);
		lblPassword.setText("Password:");
		
		Composite pwdSubContainer = new Composite(authenticationContainer, SWT.NONE);
		pwdSubContainer.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 3, 1));
		final GridLayout subLayout = new GridLayout(2, false);
		subLayout.marginHeight = 0;
		subLayout.marginWidth = 0;
		subLayout.horizontalSpacing = 5;
		subLayout.verticalSpacing = 0;
		subLayout.marginTop = 0;
		pwdSubContainer.setLayout(subLayout);
		
		txtUserPwd = new Text(pwdSubContainer, SWT.BORDER);
		txtUserPwd.setEnabled(false);
		txtUserPwd.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
		txtUserPwd.setEchoChar(PWD_ECHO_CHAR_ASTERISK);

		toolbarAuthenticationInfo = new ToolBar(pwdSubContainer, SWT.FLAT);
		toolbarAuthenticationInfo.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		final ToolItem tbitPwd = new ToolItem(toolbarAuthenticationInfo, SWT.PUSH);
		tbitPwd.setImage(ImageSource.getImage(IMG_EYE));
		tbitPwd.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (txtUserPwd.getEchoChar() == PWD_ECHO_CHAR_NONE) {
					txtUserPwd.setEchoChar(PWD_ECHO_CHAR_ASTERISK);
					tbitPwd.setImage(ImageSource.getImage(IMG_EYE));
				} else {
					txtUserPwd.setEchoChar(PWD_ECHO_CHAR_NONE);
					tbitPwd.setImage(ImageSource.getImage(IMG_EYE_BLOCKED));
				}
			}
		});
		final ToolItem tbitPwdInfo = new ToolItem(toolbarAuthenticationInfo, SWT.PUSH);
		tbitPwdInfo.setImage(ImageSource.getImage(IMG_INFO));
		tbitPwdInfo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Shell infoPopup = Components.createInfoPopup(getShell(), 
						"Passwords are encrypted for storage.\n\n" +
						"If you'd rather prefer we didn't store the password, leave this field blank.\n" +
						"You will then be prompted for a password when you attempt to connect to the server.", 
						200, 200, toolbarAuthenticationInfo);
				infoPopup.setVisible(true);
				infoPopup.setFocus();
			}
		});
		
		toolbarAuthenticationInfo.setEnabled(false);
		createVisibleDBsComponent(authenticationContainer);
	}

	private void createVisibleDBsComponent(Composite container) {
		Composite checkContainer = new Composite(container, SWT.NONE);
		checkContainer.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).span(4, 1).indent(0, 10).create());
		checkContainer.setLayout(Components.zeroMarginGridLayout(2));
		
		chkVisibleDBs = new Button(checkContainer, SWT.CHECK);
		chkVisibleDBs.setText("Manually list visible databases");
		chkVisibleDBs.setEnabled(false);
		chkVisibleDBs.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				lblVisibleDBs.setVisible(chkVisibleDBs.getSelection());
				txtVisibleDBs.setVisible(chkVisibleDBs.getSelection());
				lblNonAdminUserDBsFooter.setVisible(chkVisibleDBs.getSelection());
			}
		});
		
		toolbarNonAdminUserInfo = Components.createInfoButton(checkContainer, 
				"Non-admin users typically are not authorized to list the names of the databases on the server.\n\n"
				+ "In most cases, MongoChef will discover the databases visible to these users automatically via the roles they have been granted. "
				+ "However, in some cases (e.g. when connecting to a secondary), such user information isn't available.\n\n"
				+ "For these cases, you can manually specify the database names that should be visible to the user here.", 450);
		toolbarNonAdminUserInfo.setEnabled(false);

		lblVisibleDBs = new Label(container, SWT.NONE);
		lblVisibleDBs.setText("Databases:");
		lblVisibleDBs.setVisible(false);
		
		txtVisibleDBs = new Text(container, SWT.BORDER);
		txtVisibleDBs.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).span(3, 1).create());
		txtVisibleDBs.setVisible(false);
		new Label(container, SWT.NONE); //Dummy
		lblNonAdminUserDBsFooter = new Label(container, SWT.NONE);
		lblNonAdminUserDBsFooter.setText("Databases visible for non-admin users on secondaries (comma-separated)");
		lblNonAdminUserDBsFooter.setVisible(false);
		lblNonAdminUserDBsFooter.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).span(3, 1).create());
	}
	
	private void createSSHTab() {
		Composite sshContainer = new Composite(tabFolder, SWT.NONE);
		tabSSH.setControl(sshContainer);
		GridLayout layout = new GridLayout(4, false);
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		layout.horizontalSpacing = 10;
		layout.verticalSpacing = 5;
		layout.marginTop = 10;
		sshContainer.setLayout(layout);
		
		btnUseSSH = new Button(sshContainer, SWT.CHECK);
		btnUseSSH.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 4, 1));
		btnUseSSH.setText("&Use SSH tunnel to connect");
		
		btnUseSSH.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				boolean enabled = btnUseSSH.getSelection();
				
				try {
					updateCacheSettingsFromShell();
				} catch (Exception ex) {
					//ignore
				}
				
				setSshControlsEnabled(enabled);
			}
		});
		
		Label separator = new Label(sshContainer, SWT.NONE);
		separator.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 4, 1));

		Label lblSshAddress = new Label(sshContainer, SWT.NONE);
		lblSshAddress.setText("SSH Address:");
		
		txtSshAddress = new Text(sshContainer, SWT.BORDER);
		txtSshAddress.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		Label lblPort = new Label(sshContainer, SWT.NONE);
		lblPort.setText(" Port: ");

		txtSshPort = new Text(sshContainer, SWT.BORDER);
		GridData gd_txtSshPort = new GridData(SWT.NONE, SWT.CENTER, false, false, 1, 1);
		gd_txtSshPort.widthHint = 50;
		txtSshPort.setLayoutData(gd_txtSshPort);
		
		Label lblSshUserName = new Label(sshContainer, SWT.NONE);
		lblSshUserName.setText("SSH User name:");
		
		txtSshUserName = new Text(sshContainer, SWT.BORDER);
		GridData gd_txtSshUserName = new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1);
		txtSshUserName.setLayoutData(gd_txtSshUserName);
		
		Label lblSshAuthMode = new Label(sshContainer, SWT.NONE);
		lblSshAuthMode.setText("SSH Auth Mode:");
		
		comboSshAuthMode = new Combo(sshContainer, SWT.DROP_DOWN | SWT.READ_ONLY);
		GridData gd_comboSshAuthMode = new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1);
		comboSshAuthMode.setLayoutData(gd_comboSshAuthMode);
		comboSshAuthMode.setItems(new String[] {"Password", "Private Key"});
		comboSshAuthMode.select(0);
		comboSshAuthMode.setData("prevSelection", comboSshAuthMode.getSelectionIndex());
		comboSshAuthMode.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleSshAuthModeComboChange();
			}
		});
		
		createSshAuthFields(sshContainer, ConnectionInfo.SSH_AUTH_MODES.PASSWORD);
		setSshControlsEnabled(false);
	}
	
	private boolean addNewReplicaMember(DBReplicaMemberDescription member) {
		if (ciReplicaMembers.contains(member)) {
			return false;
		}
		ciReplicaMembers.add(member);
		return true;
	}
	
	private void handleSshAuthModeComboChange() {
		Composite sshContainer = comboSshAuthMode.getParent();
		Integer index = comboSshAuthMode.getSelectionIndex();
		if (index.equals(comboSshAuthMode.getData("prevSelection"))) {
			if (index.equals(0))
				fillSshAuthFields(ConnectionInfo.SSH_AUTH_MODES.PASSWORD);
			if (index.equals(1)) 
				fillSshAuthFields(ConnectionInfo.SSH_AUTH_MODES.PRIVATE_KEY);
		} else {
			comboSshAuthMode.setData("prevSelection", index);
			if (0 == index) {
				disposeSshAuthFields(ConnectionInfo.SSH_AUTH_MODES.PRIVATE_KEY);
				createSshAuthFields(sshContainer, ConnectionInfo.SSH_AUTH_MODES.PASSWORD);
				fillSshAuthFields(ConnectionInfo.SSH_AUTH_MODES.PASSWORD);
				updateLayout();
			} else {			
				disposeSshAuthFields(ConnectionInfo.SSH_AUTH_MODES.PASSWORD);
				createSshAuthFields(sshContainer, ConnectionInfo.SSH_AUTH_MODES.PRIVATE_KEY);	
				fillSshAuthFields(ConnectionInfo.SSH_AUTH_MODES.PRIVATE_KEY);
				updateLayout();
			}
		}
	}

	private void disposeSshAuthFields(ConnectionInfo.SSH_AUTH_MODES authMode) {
		switch (authMode) {
		case PASSWORD: 
			if (null != lblSshPwd && !lblSshPwd.isDisposed())
				lblSshPwd.dispose();
			if (null != subSshPwd && !subSshPwd.isDisposed()) {
				ciSshPassword = txtSshPassword.getTextChars();
				subSshPwd.dispose();
				txtSshPassword = null;
			}
			break;
		case PRIVATE_KEY:		
			if (null != lblSshPkPath && !lblSshPkPath.isDisposed())
				lblSshPkPath.dispose();
			if (null != lblSshUsePkPasswordLayout && !lblSshUsePkPasswordLayout.isDisposed())
				lblSshUsePkPasswordLayout.dispose();
			if (null != btnSshUsePrivateKeyPassword && !btnSshUsePrivateKeyPassword.isDisposed())
				btnSshUsePrivateKeyPassword.dispose();
			if (null != subSshPkPath && !subSshPkPath.isDisposed()) {
				ciSshPrivateKeyPath = txtSshPrivateKeyPath.getText();
				subSshPkPath.dispose();
				txtSshPrivateKeyPath = null;
			}
			if (null != lblSshPkPassword && !lblSshPkPassword.isDisposed())
				lblSshPkPassword.dispose();
			if (null != subSshPkPassword && !subSshPkPassword.isDisposed()) {
				ciSshPrivateKeyPassword = txtSshPrivateKeyPassword.getTextChars();
				subSshPkPassword.dispose();
				txtSshPrivateKeyPassword = null;
			}
			break;
		}
	}

	private void createSshAuthFields(Composite parent, ConnectionInfo.SSH_AUTH_MODES authMode) {
		switch (authMode) {
		case PASSWORD:
			lblSshPwd = new Label(parent, SWT.NONE);
			lblSshPwd.setText("SSH Password:");
			
			subSshPwd = new Composite(parent, SWT.NONE);
			subSshPwd.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 3, 1));
			final GridLayout subSshPwdLayout = new GridLayout(2, false);
			subSshPwdLayout.marginHeight = 0;
			subSshPwdLayout.marginWidth = 0;
			subSshPwdLayout.horizontalSpacing = 5;
			subSshPwdLayout.verticalSpacing = 0;
			subSshPwdLayout.marginTop = 0;
			subSshPwd.setLayout(subSshPwdLayout);
			
			txtSshPassword = new Text(subSshPwd, SWT.BORDER);
			txtSshPassword.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
			txtSshPassword.setEchoChar(PWD_ECHO_CHAR_ASTERISK);
			txtSshPassword.setTextChars(ciSshPassword);

			toolbarSshPwd = new ToolBar(subSshPwd, SWT.FLAT);
			toolbarSshPwd.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
			final ToolItem tbitPwd = new ToolItem(toolbarSshPwd, SWT.PUSH);
			tbitPwd.setImage(ImageSource.getImage(IMG_EYE));
			tbitPwd.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					if (txtSshPassword.getEchoChar() == PWD_ECHO_CHAR_NONE) {
						txtSshPassword.setEchoChar(PWD_ECHO_CHAR_ASTERISK);
						tbitPwd.setImage(ImageSource.getImage(IMG_EYE));
					} else {
						txtSshPassword.setEchoChar(PWD_ECHO_CHAR_NONE);
						tbitPwd.setImage(ImageSource.getImage(IMG_EYE_BLOCKED));
					}
				}
			});
			final ToolItem tbitPwdInfo = new ToolItem(toolbarSshPwd, SWT.PUSH);
			tbitPwdInfo.setImage(ImageSource.getImage(IMG_INFO));
			tbitPwdInfo.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					Shell infoPopup = Components.createInfoPopup(getShell(), 
							"Passwords are encrypted for storage.\n\n" +
							"If you'd rather prefer we didn't store the password, leave this field blank.\n" +
							"You will then be prompted for a password when you attempt to connect to the server.", 
							200, 200, toolbarSshPwd);
					infoPopup.setVisible(true);
					infoPopup.setFocus();
				}
			});
			break;
		case PRIVATE_KEY:
			lblSshPkPath = new Label(parent, SWT.NONE);
			lblSshPkPath.setText("Private Key:");

			subSshPkPath = new Composite(parent, SWT.NONE);
			subSshPkPath.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true,
					false, 3, 1));
			final GridLayout subSshPkPathLayout = new GridLayout(2, false);
			subSshPkPathLayout.marginHeight = 0;
			subSshPkPathLayout.marginWidth = 0;
			subSshPkPathLayout.horizontalSpacing = 5;
			subSshPkPathLayout.verticalSpacing = 0;
			subSshPkPathLayout.marginTop = 0;
			subSshPkPath.setLayout(subSshPkPathLayout);

			txtSshPrivateKeyPath = new Text(subSshPkPath, SWT.BORDER);
			txtSshPrivateKeyPath.setLayoutData(new GridData(SWT.FILL, SWT.TOP,
					true, false, 1, 1));
			txtSshPrivateKeyPath.setText(ciSshPrivateKeyPath);

			toolbarSshPrivateKey = new ToolBar(subSshPkPath, SWT.FLAT);
			toolbarSshPrivateKey.setLayoutData(new GridData(SWT.RIGHT,
					SWT.CENTER, false, false));
			final ToolItem tbitBrowse = new ToolItem(toolbarSshPrivateKey,
					SWT.PUSH);
			tbitBrowse.setImage(ImageSource.getImage(IMG_BROWSE));
			tbitBrowse.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					try {
						FileDialog fileDialog = new FileDialog(getShell());
						fileDialog.setText("Select Private Key File");
						fileDialog.setFilterExtensions(new String[] {
								"*.pem;*.ppk", "*.pem", "*.ppk", "*.*" });
						fileDialog.setFilterNames(new String[] {
								"Private Key Files (*.pem; *.ppk)",
								"OpenSSH PEM (*.pem)", "PuTTY PPK (*.ppk)",
								"All Files (*.*)" });
						String selected = fileDialog.open();
						if (null != selected) {
							txtSshPrivateKeyPath.setText(selected);
							txtSshPrivateKeyPath.setFocus();
							txtSshPrivateKeyPath
									.setSelection(selected.length()); // Place cursor at the end
						}
					} catch (Throwable t) {
						MessageDialog.openError(getShell(), "Execution Error",
								"Could not execute the operation. Please try again.");
						Logger.error(t,
								"Could not execute the operation. Please try again.");
					}
				}
			});
			final ToolItem tbitInfo = new ToolItem(toolbarSshPrivateKey,
					SWT.PUSH);
			tbitInfo.setImage(ImageSource.getImage(IMG_INFO));
			tbitInfo.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					Shell infoPopup = Components
					.createInfoPopup(
							getShell(),
							"Supported formats: OpenSSH PEM and PuTTY PPK\n\n"
							+ "The path to the private key will be stored, not its contents.",
							200, 200, toolbarSshPrivateKey);
					infoPopup.setVisible(true);
					infoPopup.setFocus();
				}
			});

			lblSshPkPassword = new Label(parent, SWT.NONE);
			lblSshPkPassword.setText("Passphrase:");

			subSshPkPassword = new Composite(parent, SWT.NONE);
			subSshPkPassword.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true,
					false, 3, 1));
			final GridLayout subSshPkPasswordLayout = new GridLayout(2, false);
			subSshPkPasswordLayout.marginHeight = 0;
			subSshPkPasswordLayout.marginWidth = 0;
			subSshPkPasswordLayout.horizontalSpacing = 5;
			subSshPkPasswordLayout.verticalSpacing = 0;
			subSshPkPasswordLayout.marginTop = 0;
			subSshPkPassword.setLayout(subSshPkPasswordLayout);

			txtSshPrivateKeyPassword = new Text(subSshPkPassword, SWT.BORDER);
			txtSshPrivateKeyPassword.setLayoutData(new GridData(SWT.FILL,
					SWT.TOP, true, false, 1, 1));
			txtSshPrivateKeyPassword.setEchoChar(PWD_ECHO_CHAR_ASTERISK);
			txtSshPrivateKeyPassword.setTextChars(ciSshPrivateKeyPassword);

			toolbarSshPrivateKeyPwd = new ToolBar(subSshPkPassword, SWT.FLAT);
			toolbarSshPrivateKeyPwd.setLayoutData(new GridData(SWT.RIGHT,
					SWT.CENTER, false, false));
			final ToolItem tbitToggle = new ToolItem(toolbarSshPrivateKeyPwd,
					SWT.PUSH);
			tbitToggle.setImage(ImageSource.getImage(IMG_EYE));
			tbitToggle.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					if (txtSshPrivateKeyPassword.getEchoChar() == PWD_ECHO_CHAR_NONE) {
						txtSshPrivateKeyPassword.setEchoChar(PWD_ECHO_CHAR_ASTERISK);
						tbitToggle.setImage(ImageSource.getImage(IMG_EYE));
					} else {
						txtSshPrivateKeyPassword.setEchoChar(PWD_ECHO_CHAR_NONE);
						tbitToggle.setImage(ImageSource.getImage(IMG_EYE_BLOCKED));
					}
				}
			});
			final ToolItem tbitPwInfo = new ToolItem(toolbarSshPrivateKeyPwd, SWT.PUSH);
			tbitPwInfo.setImage(ImageSource.getImage(IMG_INFO));
			tbitPwInfo.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					Shell infoPopup = Components.createInfoPopup(getShell(), 
							"Passwords are encrypted for storage.\n\n" +
							"If you'd rather prefer we didn't store the password, leave this field blank.\n" +
							"You will then be prompted for a password when you attempt to connect to the server.", 
							200, 200, toolbarSshPrivateKeyPwd);
					infoPopup.setVisible(true);
					infoPopup.setFocus();
				}
			});

			lblSshUsePkPasswordLayout = new Label(parent, SWT.NONE);

			btnSshUsePrivateKeyPassword = new Button(parent, SWT.CHECK);
			btnSshUsePrivateKeyPassword.setText("My private key is not protected by a passphrase");
			btnSshUsePrivateKeyPassword.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					setSshPrivateKeyPasswordState(!btnSshUsePrivateKeyPassword.getSelection());
				}
			});
			btnSshUsePrivateKeyPassword.setSelection(!ciSshUsePrivateKeyPassword);
			setSshPrivateKeyPasswordState(ciSshUsePrivateKeyPassword);
			
			break;
		}
	}

	private void createAdvancedTab() {
		Composite advancedContainer = new Composite(tabFolder, SWT.NONE);
		tabAdvanced.setControl(advancedContainer);
		GridLayout layout = new GridLayout(4, false);
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		layout.horizontalSpacing = 5;
		layout.verticalSpacing = 5;
		layout.marginTop = 10;
		advancedContainer.setLayout(layout);
		
		Label lblMaxConnectionIdleTime = new Label(advancedContainer, SWT.NONE);
		lblMaxConnectionIdleTime.setText("Max. Connection Idle Time (in ms):");
		
		txtAdvancedMaxConnectionIdleTime = new Text(advancedContainer, SWT.BORDER);
		txtAdvancedMaxConnectionIdleTime.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		
		ToolBar toolbarInfo = new ToolBar(advancedContainer, SWT.FLAT);
		toolbarInfo.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		final ToolItem tbitInfo = new ToolItem(toolbarInfo, SWT.PUSH);
		tbitInfo.setImage(ImageSource.getImage(IMG_INFO));
		tbitInfo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Shell infoPopup = Components.createInfoPopup(getShell(), 
						"Sets the maximum idle time (in milliseconds) for a connection. " +
						"In some configurations, the connection could be dropped by a " + 
						"firewall or a load balancer. Using a value of 60 seconds may " +
						"ensure that the connection is kept open.\n" +
						"The default value is '0' and represents 'unlimited' idle time."
						, 400, 200, toolbarInfo);
				infoPopup.setVisible(true);
				infoPopup.setFocus();
			}
		});
	}

	private void fillSshAuthFields(ConnectionInfo.SSH_AUTH_MODES authMode) {
		switch (authMode) {
		case PASSWORD:
			txtSshPassword.setTextChars(ciSshPassword);
			break;
		case PRIVATE_KEY:
			txtSshPrivateKeyPath.setText(ciSshPrivateKeyPath);
			txtSshPrivateKeyPassword.setTextChars(ciSshPrivateKeyPassword);
			btnSshUsePrivateKeyPassword.setSelection(!ciSshUsePrivateKeyPassword);
			setSshPrivateKeyPasswordState(ciSshUsePrivateKeyPassword);
			break;
		}
	}

	private void setSshControlsEnabled(boolean enabled) {
		txtSshAddress.setEnabled(enabled);
		txtSshPort.setEnabled(enabled);
		txtSshUserName.setEnabled(enabled);
		comboSshAuthMode.setEnabled(enabled);
		if (null != txtSshPassword && !txtSshPassword.isDisposed()) txtSshPassword.setEnabled(enabled);
		if (null != txtSshPrivateKeyPath && !txtSshPrivateKeyPath.isDisposed()) txtSshPrivateKeyPath.setEnabled(enabled);
		if (null != toolbarSshPrivateKeyPwd && !toolbarSshPrivateKeyPwd.isDisposed()) toolbarSshPrivateKeyPwd.setEnabled(enabled);
		if (null != toolbarSshPwd && !toolbarSshPwd.isDisposed()) toolbarSshPwd.setEnabled(enabled);
		if (null != toolbarSshPrivateKey && !toolbarSshPrivateKey.isDisposed()) toolbarSshPrivateKey.setEnabled(enabled);
		if (null != btnSshUsePrivateKeyPassword && !btnSshUsePrivateKeyPassword.isDisposed()) btnSshUsePrivateKeyPassword.setEnabled(enabled);
		if (null != txtSshPrivateKeyPassword && !txtSshPrivateKeyPassword.isDisposed()) {
			if (enabled)
				setSshPrivateKeyPasswordState(ciSshUsePrivateKeyPassword);
			else
				txtSshPrivateKeyPassword.setEnabled(false);
		}
	}

	private void setSshPrivateKeyPasswordState(boolean usePassphrase) {
		if (usePassphrase) {
			txtSshPrivateKeyPassword.setEnabled(true);
			toolbarSshPrivateKeyPwd.setEnabled(true);
		} else {
			txtSshPrivateKeyPassword.setText("");
			txtSshPrivateKeyPassword.setEnabled(false);
			toolbarSshPrivateKeyPwd.setEnabled(false);
		}
	}
	
	private void setSSLControlsEnabled(boolean enabled) {
		btnAcceptSelfSignedCerts.setEnabled(enabled);
	}
	
	private void createSSLTab() {
		final Composite sslContainer = new Composite(tabFolder, SWT.NONE);
		tabSSH.setControl(sslContainer);
		GridLayout layout = new GridLayout(5, false);
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		layout.horizontalSpacing = 10;
		layout.verticalSpacing = 5;
		layout.marginTop = 10;
		sslContainer.setLayout(layout);
		
		btnUseSSL = new Button(sslContainer, SWT.CHECK);
		btnUseSSL.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 5, 1));
		btnUseSSL.setText("&Use SSL protocol to connect");

		Label separator = new Label(sslContainer, SWT.NONE);
		separator.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 5, 1));
		
		btnAcceptSelfSignedCerts = new Button(sslContainer, SWT.CHECK);
		btnAcceptSelfSignedCerts.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 5, 1));
		btnAcceptSelfSignedCerts.setText("&Accept self-signed SSL certificates.");
		btnAcceptSelfSignedCerts.setToolTipText("If selected, we won't verify the "
				+ "SSL certificate used by your database hoster."
				+ "\n\nWe plan to make the list of trusted self-signed certificates editable."
				+ "\nLet us know if this feature is important to you.");
		
		btnUseSSL.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				boolean enabled = btnUseSSL.getSelection();
				setSSLControlsEnabled(enabled);
			}
		});
		
		setSSLControlsEnabled(false);
	}
	
	protected void setButtonsEnabled(boolean enabled) {
		getButton(IDialogConstants.OK_ID).setEnabled(enabled);
		btnTestConnect.setEnabled(enabled);
	}

	void showError(ConnectionInfo info, ConnectionManagerException ex) {
		//If closed, ignore error
		if (getShell() == null || getShell().isDisposed()) {
			return;
		}

		manager.showConnectionStatus(null, info, ex, getShell());
		setButtonsEnabled(true);
	}
	
	void testOK(Connection connection, ConnectionInfo info) {
		if (getShell() == null)
			return;
		if (getShell().isDisposed()) {
			return;
		}
		
		manager.showConnectionStatus(connection, info, null, getShell());
		setButtonsEnabled(true);
	}

	public void processReplicaDiscoveryResults(DBReplicaSetDescription replicaSetDescription) {
		if (null != replicaSetDescription) {
			ciReplicaMembers.clear();
			for (DBReplicaMemberDescription member : replicaSetDescription.getMembers()) {
				ciReplicaMembers.add(member);
			}
			listReplicaMembers.refresh(true);
		}
		setButtonsEnabled(true);
		setReplicaControlsEnabled(true);
	}

	private void setReplicaControlsEnabled(boolean enabled) {
		comboReplicaReadPref.setEnabled(enabled);
		listReplicaMembers.getList().setEnabled(enabled);
		btnReplicaMembersAdd.setEnabled(enabled);
		btnReplicaMembersRemove.setEnabled(enabled);
		btnReplicaMembersDiscover.setEnabled(enabled);
		btnReplicaMembersSetPreferred.setEnabled(enabled);
	}

	public void setTitle(String title) {
		this.setShellText(title);
	}
	
}
