/*
 * Runs the screens of a two-panel file manager that sits beside the browser. It builds LCDUI
 * forms, alerts, a text box and a template list on first use, and routes their commands through
 * commandAction, which decides by the screen that sent each one. Menu picks go through
 * handleAction, which decides by menu id. Most work goes to the FileBrowser engine, with
 * tabs.selectedIndex naming the active panel, and slow steps run on threads started by runAsync.
 * showConfirm and promptText park their caller in waitForNotify until commandAction sets
 * dialogResult and calls notifyWaiter, so they must not run on the thread that delivers commands,
 * or nothing could wake them. The browsing flag decides whether showCurrentScreen shows the text
 * pager's menu or the main menu.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Registered as the CommandListener of every screen it builds, so this one commandAction receives
 * all of their commands.
 */
public final class ConnectionController implements CommandListener {
	/**
	 * Owner passed in at construction; it supplies setScreen, the browser screen with its
	 * clipboard, and the mode flags read here.
	 */
	public final BrowserController app;

	/**
	 * Created in initSession; file, profile, text and bookmark work all goes through it, so most
	 * methods need initSession to have run with app.busy set.
	 */
	public FileBrowser engine;
	private ScreenCanvas mainMenu;
	private TaskContext progress;
	/**
	 * Checked by initSession; while it is false, each initSession call with app.busy set rebuilds
	 * the engine, menus and panels from scratch.
	 */
	private boolean initialized;
	/**
	 * Two panels, indexes 0 and 1, matching the tab indexes; tabs.selectedIndex picks the one that
	 * menu actions work on.
	 */
	public FileBrowser2[] panels;
	public TabPanel tabs;
	/**
	 * Profile being edited in the connection form, either a new ServerSettings or one held by
	 * engine.settings; set by loadProfileFields and cleared after a save or a delete.
	 */
	private ServerSettings currentProfile;
	// 0 = back, 1 = OK, 2 = cancel
	public byte dialogResult;
	/**
	 * Set by showAlert; when true, OK on the error alert goes back to the browser instead of the
	 * current menu screen.
	 */
	private boolean returnToMain;
	/**
	 * Set only when the FileConnection API is missing, together with an alert that returns to the
	 * browser.
	 */
	private boolean fatalError;
	/**
	 * Thread parked in waitForNotify, which also serves as the monitor that notifyWaiter signals;
	 * null while nobody waits.
	 */
	private Thread waitThread;
	/**
	 * Menu ids that handleAction compares against: mainMenuId is 0, the id initMainMenus passes to
	 * resetMenu, and the other ids come from pushMenu.
	 */
	private int mainMenuId;
	private int fileMenuId;
	private int connectionMenuId;
	private int profileListId;
	private Command okCommand;
	private Command editCommand;
	private Command changeCommand;
	private Command backCommand;
	private Command cancelCommand;
	private Alert errorAlert;
	private Alert confirmAlert;
	private Form connectionForm;
	private TextField ftpAddressField;
	private TextField userField;
	private TextField passwordField;
	private TextField portField;
	private Form propertiesForm;
	private StringItem infoItem;
	private Form settingsForm;
	private TextField cacheSizeField;
	private TextField anonLoginField;
	public static int textColor;
	public static int backgroundColor;
	public static int highlightColor;
	public static int selectionColor;
	public static int selectionTextColor;
	public String currentPath;
	private ScreenCanvas browseMenu;
	private TextPager pageLoader;
	public boolean browsing;
	private int startMenuId;
	private Form editorForm;
	private ChoiceGroup backupChoice;
	private ChoiceGroup encodingChoice;
	private ChoiceGroup anonymousChoice;
	private ChoiceGroup permissionsChoice;
	private ChoiceGroup editorOptionsChoice;
	public static byte dialogMode;
	private TextBox editorBox;
	/**
	 * Capacity the editor box accepted from setMaxSize, measured once by updateEditorBounds; 0
	 * means it has not been measured yet.
	 */
	private int maxEditorSize;
	private int browseMenuId;
	private ChoiceGroup fontChoice;
	private int encodingMenuId;
	/**
	 * Set to the chosen encoding index before an entry is opened, or to 1 before a bookmark export
	 * or import; the static block starts it at -1.
	 */
	public static int lastMenuAction;
	private TextField serverNameField;
	private List templateList;
	private Command newCommand;
	private Command deleteCommand;
	/**
	 * Caret saved before the template list is shown, so the chosen template goes in where the user
	 * left off.
	 */
	private int caretPos;
	private Form templateForm;
	private TextField templateNameField;
	private TextField templateDataField;
	/**
	 * Entry whose properties were last shown; savePermissions writes its hidden and writable flags
	 * back.
	 */
	private FileEntry selectedEntry;
	private int editMenuId;
	private int utilsMenuId;
	private TextField nameField;
	private PopupMenu connectionMenu;
	/**
	 * Request flags set by the utilities menu before an entry is opened; nothing in this class
	 * reads them back.
	 */
	public boolean unpackRequested;
	public boolean jadRequested;
	public boolean systemJavaRequested;
	public String javaFolder;
	/**
	 * Index of the template being changed, or -1, in which case saveTemplate appends a new one.
	 */
	private int selectedTemplate;
	/**
	 * Server name of the profile last connected through saveProfileEdits; the disconnect item
	 * clears it, and launchApp puts it in front of the path for pathMode panels.
	 */
	public String serverName;
	/**
	 * Profile menu item minus one: -1 for a new profile or after back or delete, otherwise the
	 * profile's index in engine.settings.
	 */
	private int selectedProfileIndex;

	// --- Constants ---
	private static final String[] mainMenuItems = {
		"Соединить", "Действия", "Правка", "Утилиты", "Текст. Редактор", "Настройки", "Закрыть"
	};
	/**
	 * Replaces the main items under menu id 10 while app.bookmarkMode is set; handleAction's id-10
	 * branch maps items 0, 1 and 2 to export, import and close.
	 */
	private static final String[] bookmarkMenuItems = {
		"Экспорт сюда", "Импорт", "Закрыть"
	};
	/**
	 * Replaces the main items under menu id 11 while app.uploadMode is set; item 0 puts the
	 * selected entry's URL into the page field.
	 */
	private static final String[] downloadMenuItems = {
		"Загрузить этот", "Закрыть"
	};
	/**
	 * Browse menu items, whose indexes match the browsing cases of handleAction; the two middle
	 * labels come from BrowserScreen.lookupString.
	 */
	private static final String[] profileMenuItems = {
		"Изменить", BrowserScreen.lookupString(18), BrowserScreen.lookupString(136), "Сохр. в кодир.", "Свернуть", "Закрыть"
	};
	/**
	 * Indexes match the fileMenuId cases: delete goes to deleteOrMark, and rename, new folder and
	 * refresh go to operations 1, 2 and 7; properties runs as runAsync(2).
	 */
	private static final String[] fileMenuItems = {
		"Удалить", "Переименовать", "Создать папку", "Свойства", "Обновить"
	};
	private static final String[] editMenuItems = {
		"Загрузить", "Копировать", "Вставить", "Переместить", "Выделить", "Выделить всё"
	};
	/**
	 * Indexes match the utilsMenuId cases: the two launches run on a runAsync thread, pack and
	 * unpack go to the engine, and the last two set a request flag first.
	 */
	private static final String[] archiveMenuItems = {
		"Запуск java", "Вст. Браузер", "Запаковать", "Распаковать", "Создать jad", "System/java"
	};
	/**
	 * Item 1 carries the profile submenu that rebuildProfileList attaches, so handleAction has no
	 * action for it.
	 */
	private static final String[] connectionMenuItems = {
		"Телефон", "Сервер", "Разъединить"
	};
	/**
	 * Item 0 carries the encoding submenu, whose picks come back with encodingMenuId; item 2 does
	 * something only while a browse menu is kept.
	 */
	private static final String[] startMenuItems = {
		"Открыть", "Создать", "Продолжить", "Настройки.. "
	};
	/**
	 * Shared by the start menu's open submenu, the browse menu's save submenu and the editor
	 * form's encoding popup; TextLoader.encoding and lastMenuAction take an index into this array.
	 */
	private static final String[] encodingNames = {
		"Win1251", "UTF-8", "KOI8-R", "ISO-8", "Unicode  "
	};
	/**
	 * Labels of the font popup, filled in the static block; the same index picks the size from
	 * fontSizes.
	 */
	private static final String[] editorModeNames;
	/**
	 * MIDP Font size constants for each font item: Font.SIZE_SMALL is 8, SIZE_MEDIUM is 0 and
	 * SIZE_LARGE is 16.
	 */
	private static final int[] fontSizes;

	/**
	 * Both edit indexes start at -1, meaning nothing is being edited; initSession then builds the
	 * session if app.busy is set, or else shows the current screen.
	 */
	public ConnectionController(BrowserController app) {
		this.app = app;
		this.selectedTemplate = -1;
		this.selectedProfileIndex = -1;
		this.initSession();
	}

	/**
	 * The confirm alert and the editor box share the second branch, which records dialogResult and
	 * wakes the waiting thread; every other screen is handled in the first branch. A command from
	 * a screen not tested here does nothing.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (displayable != this.confirmAlert && displayable != this.editorBox) {
			if (displayable == this.templateList) {
				if (command == List.SELECT_COMMAND) {
					// Inserts the chosen template, saves the template store and clears both
					// template modes.
					this.insertTemplateText();
					this.engine.saveBookmarks();
					PageWindow.templateFromLink = false;
					PageWindow.templateMode = false;
					return;
				}

				if (command == this.deleteCommand) {
					this.deleteTemplate(this.templateList.getSelectedIndex());
					// The list is shown again so its refreshed items are visible; deleteTemplate
					// ignores the command on an empty list.
					this.app.setScreen(this.getTemplateList());
					return;
				}

				if (command == this.newCommand) {
					// selectedTemplate stays -1 here, so OK on the form appends a new template
					// instead of replacing one.
					this.app.setScreen(this.getTemplateForm());
					return;
				}

				if (command == this.changeCommand) {
					this.app.setScreen(this.getTemplateForm());
					// Remembering the index makes OK replace this template; each stored template
					// is an Object[2] holding name and data.
					this.selectedTemplate = this.templateList.getSelectedIndex();
					Object[] template = (Object[])((Object[])this.engine.bookmarks.elementAt(this.templateList.getSelectedIndex()));
					this.templateNameField.setString((String)template[0]);
					this.templateDataField.setString((String)template[1]);
					return;
				}

				if (command == this.backCommand) {
					// A list opened from the page, in templateMode or from a link, goes back to
					// the browser; a list opened from the editor box returns to the box.
					if (PageWindow.templateMode || PageWindow.templateFromLink) {
						this.app.setScreen((Displayable)null);
						this.showMainScreen();
						return;
					}

					this.app.setScreen(this.getEditorBox());
					return;
				}
			} else {
				if (displayable == this.templateForm) {
					if (command == this.okCommand) {
						// After OK has saved, control falls through to the reset below, the same
						// way back does.
						this.saveTemplate(this.selectedTemplate);
					}

					// Paste fills the data field from the browser clipboard and keeps the form
					// open.
					if (command == PageWindow.cmdPaste) {
						this.templateDataField.setString(this.app.browser.clipboard);
						return;
					}

					// Dropping the form and its fields makes getTemplateForm build them empty next
					// time, so a new template does not show the text of the last one, and the
					// paste command follows the clipboard as it is then.
					this.selectedTemplate = -1;
					this.templateForm = null;
					this.templateDataField = null;
					this.templateNameField = null;
					this.app.setScreen(this.getTemplateList());
					return;
				}

				if (displayable == this.connectionForm) {
					// Back leaves currentProfile as it was; its fields are read only on OK, so a
					// stored profile keeps its values.
					if (command == this.backCommand) {
						this.selectedProfileIndex = -1;
					}

					if (command == this.okCommand) {
						this.saveProfileEdits();
					}

					// cmdDelete drops the edit through updateProfile(..., true), while OK goes
					// through saveProfileEdits. Every path returns to the current screen.
					if (command == PageWindow.cmdDelete) {
						this.selectedProfileIndex = -1;
						this.discardProfileEdit();
					}

					this.showCurrentScreen();
					return;
				}

				if (displayable == this.errorAlert) {
					if (command == this.okCommand) {
						// returnToMain is set by showAlert(..., true), which initSession uses when
						// the FileConnection API is missing; both outcomes end on the browser's
						// main screen.
						if (this.returnToMain) {
							this.app.setScreen(this.app.browser);
							if (this.fatalError) {
								this.showMainScreen();
								return;
							}

							this.showMainScreen();
							return;
						}

						// Errors from showAlertText come back to whichever menu screen is current.
						this.showCurrentScreen();
						return;
					}
				} else if (displayable == this.propertiesForm) {
					if (command == this.okCommand) {
						// The permissions are written on another thread, and the menu is shown at
						// once without waiting for it.
						this.runAsync(3, true);
						this.showCurrentScreen();
					}

					if (command == this.editCommand) {
						// Edit is on the form only for pathMode panels, and starts operation 0 on
						// the selected entry.
						this.startTransfer(0);
						return;
					}
				} else if (displayable == this.settingsForm) {
					if (command == this.backCommand) {
						this.showCurrentScreen();
						return;
					}

					if (command == this.okCommand) {
						// The screen is switched before saveSettings drops the form;
						// getSettingsForm builds a new one next time.
						this.showCurrentScreen();
						this.saveSettings();
						return;
					}
				} else if (displayable == this.editorForm) {
					if (command == this.backCommand || command == this.cancelCommand) {
						// Back and cancel discard the choices, but applyEditor still drops the
						// form so that fillEditorChoices starts from empty popups.
						this.applyEditor(true);
						return;
					}

					if (command == this.okCommand) {
						this.applyEditor(false);
					}
				}
			}
		} else {
			// Copy, paste and templates keep the dialog open; only back, cancel or OK wake the
			// waiting thread.
			if (command == PageWindow.cmdCopy) {
				this.app.browser.copyText(this.editorBox);
				// Calling getEditorBox again adds the paste command now that the clipboard holds
				// the copied text.
				this.getEditorBox();
			} else if (command == PageWindow.cmdPaste) {
				this.editorBox.insert(this.app.browser.clipboard, this.editorBox.getCaretPosition());
			} else {
				if (command == PageWindow.cmdTemplates) {
					// The dialog thread stays blocked while the template list is shown;
					// insertTemplateText later puts the text at this caret and shows the box
					// again.
					this.caretPos = this.editorBox.getCaretPosition();
					this.engine.stopLoading();
					this.app.setScreen(this.getTemplateList());
					this.refreshTemplateList();
					this.getTemplateList().setCommandListener(this);
					return;
				}

				if (command == this.backCommand) {
					// 0 means the user backed out; promptText then returns null and showConfirm
					// returns 0.
					this.dialogResult = 0;
					this.notifyWaiter();
					return;
				}
			}

			// The value set just before notifyWaiter is what the woken thread returns: 2 for
			// cancel and 1 for OK.
			if (command == this.cancelCommand) {
				this.dialogResult = 2;
				this.notifyWaiter();
				return;
			}

			if (command == this.okCommand) {
				this.dialogResult = 1;
				this.notifyWaiter();
				return;
			}
		}

	}

	/**
	 * The null check covers a delete pressed when no profile is loaded; the submenu is rebuilt
	 * either way, so its names follow engine.settings.
	 */
	private void discardProfileEdit() {
		if (this.currentProfile != null) {
			this.engine.updateProfile(this.currentProfile, true);
		}

		this.rebuildProfileList();
		this.currentProfile = null;
	}

	/**
	 * Name and data are trimmed, and both must be non-empty or nothing is stored; index -1
	 * appends, and any other index replaces that template in engine.bookmarks.
	 */
	private void saveTemplate(int index) {
		String name = this.templateNameField.getString().trim();
		String data = this.templateDataField.getString().trim();
		if (name.length() != 0 && data.length() != 0) {
			Object[] template;
			(template = new Object[2])[0] = name;
			template[1] = data;
			if (index != -1) {
				this.engine.bookmarks.setElementAt(template, index);
			} else {
				this.engine.bookmarks.addElement(template);
			}

			this.refreshTemplateList();
		}
	}

	/**
	 * Built once until the form's handler drops it; the paste command is added only if the
	 * clipboard held text when the form was built.
	 */
	private Form getTemplateForm() {
		if (this.templateForm == null) {
			this.templateForm = new Form("Новый шаблон", new Item[]{this.getTemplateNameField(), this.getTemplateDataField()});
			this.templateForm.addCommand(this.getOkCommand2());
			this.templateForm.addCommand(this.getBackCommand());
			if (this.app.browser.clipboard.length() > 0) {
				this.templateForm.addCommand(PageWindow.cmdPaste);
			}

			this.templateForm.setCommandListener(this);
		}

		return this.templateForm;
	}

	private TextField getTemplateNameField() {
		if (this.templateNameField == null) {
			// Holds up to 512 characters of any input; the data field below has the same limit.
			this.templateNameField = new TextField("Введите имя:", (String)null, 512, 0);
		}

		return this.templateNameField;
	}

	private TextField getTemplateDataField() {
		if (this.templateDataField == null) {
			this.templateDataField = new TextField("Введите данные:", (String)null, 512, 0);
		}

		return this.templateDataField;
	}

	/**
	 * getSelectedIndex gives -1 on an empty list, and the size check keeps removeElementAt from
	 * being called then.
	 */
	private void deleteTemplate(int index) {
		if (this.engine.bookmarks.size() > 0) {
			this.engine.bookmarks.removeElementAt(index);
			this.refreshTemplateList();
		}

	}

	/**
	 * If app.currentScreen is null, the text goes into this class's own editor box at the saved
	 * caret. Otherwise app.currentScreen must be a TextBox, or the cast fails; it is then dropped.
	 */
	private void insertTemplateText() {
		Object[] template = (Object[])((Object[])this.engine.bookmarks.elementAt(this.templateList.getSelectedIndex()));
		TextBox target;
		if ((target = (TextBox)this.app.currentScreen) == null) {
			this.getEditorBox().insert((String)template[1], this.caretPos);
			this.app.setScreen(this.getEditorBox());
		} else {
			target.insert((String)template[1], this.caretPos);
			this.app.setScreen((Displayable)null);
			// The browser's box is served once; the editor's own templates go to its box again.
			this.app.currentScreen = null;
		}
	}

	/**
	 * A single Back command, Command.BACK with priority 2, shared by every screen here;
	 * commandAction therefore tells screens apart by the displayable, not by the command.
	 */
	private Command getBackCommand() {
		if (this.backCommand == null) {
			this.backCommand = new Command("Назад", 2, 2);
		}

		return this.backCommand;
	}

	private Command getOkCommand2() {
		if (this.okCommand == null) {
			// Command.OK with priority 1; the same instance serves every form, both alerts and the
			// editor box.
			this.okCommand = new Command("OK", 4, 1);
		}

		return this.okCommand;
	}

	private Command getCancelCommand() {
		if (this.cancelCommand == null) {
			// Created with type 8, Command.ITEM, and priority 3.
			this.cancelCommand = new Command("Отмена", 8, 3);
		}

		return this.cancelCommand;
	}

	private Command getEditCommand() {
		if (this.editCommand == null) {
			// Created with type 3, Command.CANCEL; the properties form uses it as its edit action.
			this.editCommand = new Command("Правка", 3, 2);
		}

		return this.editCommand;
	}

	private Alert getErrorAlert() {
		if (this.errorAlert == null) {
			this.errorAlert = new Alert("Ошибка", "", (Image)null, AlertType.ERROR);
			this.errorAlert.addCommand(this.getOkCommand2());
			this.errorAlert.setCommandListener(this);
			// -2 is Alert.FOREVER, so the alert stays up until its OK command is chosen and
			// commandAction sees that choice.
			this.errorAlert.setTimeout(-2);
		}

		return this.errorAlert;
	}

	private Alert getConfirmAlert() {
		if (this.confirmAlert == null) {
			this.confirmAlert = new Alert("Подтверждение", "", (Image)null, AlertType.CONFIRMATION);
			this.confirmAlert.addCommand(this.getOkCommand2());
			this.confirmAlert.addCommand(this.getCancelCommand());
			this.confirmAlert.setCommandListener(this);
			// Also Alert.FOREVER; OK and cancel are its only commands, and each wakes the thread
			// blocked in showConfirm.
			this.confirmAlert.setTimeout(-2);
		}

		return this.confirmAlert;
	}

	private Form getConnectionForm() {
		if (this.connectionForm == null) {
			// Item order on the form: name, address, anonymous checkbox, user, password, server
			// name, port.
			this.connectionForm = new Form("Соединение", new Item[]{this.getNameField(), this.getFtpAddressField(), this.getAnonymousChoice(), this.getUserField(), this.getPasswordField(), this.getServerNameField(), this.getPortField()});
			this.connectionForm.addCommand(this.getOkCommand2());
			this.connectionForm.addCommand(this.getBackCommand());
			this.connectionForm.addCommand(PageWindow.cmdDelete);
			this.connectionForm.setCommandListener(this);
		}

		return this.connectionForm;
	}

	private TextField getNameField() {
		if (this.nameField == null) {
			// 524288 is TextField.NON_PREDICTIVE, so names and addresses are typed character by
			// character.
			this.nameField = new TextField("Имя:", "", 120, 524288);
		}

		return this.nameField;
	}

	private TextField getFtpAddressField() {
		if (this.ftpAddressField == null) {
			this.ftpAddressField = new TextField("Адрес ftp:", "", 120, 524288);
		}

		return this.ftpAddressField;
	}

	private TextField getUserField() {
		if (this.userField == null) {
			this.userField = new TextField("Пользователь:", "", 120, 0);
		}

		return this.userField;
	}

	private TextField getServerNameField() {
		if (this.serverNameField == null) {
			this.serverNameField = new TextField("Имя сервера:", "", 120, 0);
		}

		return this.serverNameField;
	}

	private TextField getPasswordField() {
		if (this.passwordField == null) {
			// 589824 is NON_PREDICTIVE combined with PASSWORD (65536), so the typed password is
			// masked.
			this.passwordField = new TextField("Пароль:", "", 120, 589824);
		}

		return this.passwordField;
	}

	private ChoiceGroup getAnonymousChoice() {
		if (this.anonymousChoice == null) {
			// Type 2 is Choice.MULTIPLE, so this is a single checkbox. Its state is stored as
			// ServerSettings.anonymous.
			this.anonymousChoice = new ChoiceGroup("", 2, new String[]{"Анонимный вход"}, new Image[]{null});
			this.anonymousChoice.setSelectedFlags(new boolean[]{false});
		}

		return this.anonymousChoice;
	}

	private ChoiceGroup getEditorOptionsChoice() {
		if (this.editorOptionsChoice == null) {
			// The option indexes map to AppSettings fields in saveSettings and loadSettingFields:
			// 0 passiveMode, 1 showHidden, 2 chmodAsNumber, 3 negative. Option 3 also selects the
			// palette in applyTheme.
			this.editorOptionsChoice = new ChoiceGroup("", 2, new String[]{"Пассивный режим", "Скрытые/Для чтения", "Chmod как число", "Негатив"}, new Image[]{null, null, null, null});
			this.editorOptionsChoice.setSelectedFlags(new boolean[]{false, false, false, false});
		}

		return this.editorOptionsChoice;
	}

	private ChoiceGroup getBackupChoice() {
		if (this.backupChoice == null) {
			this.backupChoice = new ChoiceGroup("", 2, new String[]{"Автосохранение *.bak", "Ввод512", "Открывать в Опера"}, new Image[]{null, null, null});
		}

		return this.backupChoice;
	}

	private TextField getPortField() {
		if (this.portField == null) {
			// NUMERIC with a maximum size of 2 accepts at most two digits. The value is stored as
			// ServerSettings.port.
			this.portField = new TextField("Порт:\n", "21", 2, 2);
		}

		return this.portField;
	}

	private Form getPropertiesForm() {
		// The items are rebuilt on every call because the active panel can change: pathMode panels
		// show only the text, and other panels also get the hidden and read-only checkboxes.
		boolean remote = this.panels[this.tabs.selectedIndex].pathMode;
		if (this.propertiesForm == null) {
			if (remote) {
				this.propertiesForm = new Form("Свойства", new Item[]{this.getInfoItem()});
			} else {
				this.propertiesForm = new Form("", new Item[]{this.getInfoItem(), this.getPermissionsChoice()});
			}
		} else {
			this.propertiesForm.deleteAll();
			this.propertiesForm.append(this.getInfoItem());
			if (!remote) {
				this.propertiesForm.append(this.getPermissionsChoice());
			}
		}

		// addCommand ignores a command already on the screen, so repeating it on every call adds
		// no duplicate.
		this.propertiesForm.addCommand(this.getOkCommand2());
		this.propertiesForm.setCommandListener(this);
		if (remote) {
			this.propertiesForm.addCommand(this.getEditCommand());
		} else {
			// Removing Edit matters when the form was last shown for a pathMode panel.
			this.propertiesForm.removeCommand(this.getEditCommand());
		}

		return this.propertiesForm;
	}

	private StringItem getInfoItem() {
		if (this.infoItem == null) {
			this.infoItem = new StringItem("", "");
		}

		return this.infoItem;
	}

	private Form getSettingsForm() {
		if (this.settingsForm == null) {
			this.settingsForm = new Form("Настройки", new Item[]{this.getEditorOptionsChoice(), this.getAnonLoginField(), this.getCacheSizeField()});
			this.settingsForm.addCommand(this.getOkCommand2());
			this.settingsForm.addCommand(this.getBackCommand());
			this.settingsForm.setCommandListener(this);
		}

		return this.settingsForm;
	}

	private TextField getCacheSizeField() {
		if (this.cacheSizeField == null) {
			// NUMERIC with room for two digits, so the cache size typed here is between 0 and 99.
			this.cacheSizeField = new TextField("Размер кеша", "", 2, 2);
		}

		return this.cacheSizeField;
	}

	private TextField getAnonLoginField() {
		if (this.anonLoginField == null) {
			this.anonLoginField = new TextField("Анонимный логин", "", 120, 524288);
		}

		return this.anonLoginField;
	}

	/**
	 * Resets the main menu to the full items under id 0, hangs the submenus under it and stores
	 * the ids pushMenu returns for handleAction. The encoding submenu is attached to the start
	 * menu's item 0 before the start menu is pushed a second time, and rebuildProfileList attaches
	 * the profile submenu last. It runs when the menu is created and again after a bookmark or
	 * upload pick.
	 */
	private void initMainMenus() {
		ScreenCanvas menu;
		(menu = this.mainMenu).resetMenu(mainMenuItems, this, 0);
		this.fileMenuId = menu.pushMenu(1, fileMenuItems, this);
		this.editMenuId = menu.pushMenu(2, editMenuItems, this);
		this.utilsMenuId = menu.pushMenu(3, archiveMenuItems, this);
		PopupMenu startMenu = menu.createMenu(startMenuItems, this);
		this.startMenuId = menu.pushMenu(startMenu, 4);
		startMenu.setSubMenu(menu.createMenu(encodingNames, this), 0);
		this.encodingMenuId = menu.pushMenu(startMenu, 4);
		this.connectionMenu = menu.createMenu(connectionMenuItems, this);
		this.connectionMenuId = menu.pushMenu(this.connectionMenu, 0);
		this.rebuildProfileList();
	}

	/**
	 * In bookmark or upload mode the top items are swapped for a short menu with id 10 or 11;
	 * handleAction clears the mode and restores the full menu after a pick.
	 */
	private ScreenCanvas getMainMenu() {
		if (this.mainMenu == null) {
			this.mainMenu = new ScreenCanvas(mainMenuItems, this);
			this.initMainMenus();
		} else if (this.app.bookmarkMode) {
			this.mainMenu.resetMenu(bookmarkMenuItems, this, 10);
		} else if (this.app.uploadMode) {
			this.mainMenu.resetMenu(downloadMenuItems, this, 11);
		}

		return this.mainMenu;
	}

	/**
	 * Profile names are read fresh from engine.settings each time, and the new push replaces
	 * profileListId, so picks from an older submenu id no longer match.
	 */
	private void rebuildProfileList() {
		PopupMenu profiles = this.mainMenu.createMenu(this.getProfileNames(), this);
		this.connectionMenu.setSubMenu(profiles, 1);
		this.profileListId = this.mainMenu.pushMenu(this.connectionMenu, 0);
	}

	/**
	 * Entry 0 is always the new-profile item, so item i stands for stored profile i-1. Example:
	 * with two profiles the array has three names, and item 2 shows settings.getItem(1).name.
	 */
	private String[] getProfileNames() {
		AppSettings settings = this.engine.settings;
		String[] names;
		(names = new String[settings.count + 1])[0] = "Новый профиль";

		for(int i = 1; i <= settings.count; ++i) {
			names[i] = settings.getItem(i - 1).name;
		}

		return names;
	}

	private void openSelectedJar() {
		FileEntry entry;
		// Opens only entries carrying flag 5. openItem opens any selected entry. Another entry
		// drops the jad or System/java request, which would otherwise take the next archive.
		if ((entry = this.panels[this.tabs.selectedIndex].getSelectedEntry()) != null && entry.hasFlag((byte)5)) {
			entry.selected = false;
			this.engine.openEntry(entry, this.tabs.selectedIndex, false);
		} else {
			this.jadRequested = false;
			this.systemJavaRequested = false;
		}

	}

	/**
	 * Collects garbage first, then clears the entry's selection mark before opening it; nothing
	 * happens when no entry is selected.
	 */
	public final void openItem(boolean external) {
		System.gc();
		FileEntry entry;
		if ((entry = this.panels[this.tabs.selectedIndex].getSelectedEntry()) != null) {
			entry.selected = false;
			this.engine.openEntry(entry, this.tabs.selectedIndex, external);
		}

	}

	/**
	 * The start menu's "Создать" passes a null name with empty data; overwrite is true only for
	 * the bookmark export.
	 */
	public final void uploadData(boolean overwrite, String name, char[] data) {
		this.engine.createFile(overwrite, name, 0, data);
	}

	/**
	 * The title is set before open, and if open throws, the method returns and leaves the screen
	 * and browsing as they were. On success the pager becomes the browse menu's content and
	 * browsing is turned on, so showCurrentScreen shows the text.
	 */
	public final void showText(char[] data, int position, String name, boolean flag) {
		this.getLoader().title = name;

		try {
			this.getLoader().open(data, position);
		} catch (Exception e) {
			return;
		}

		this.getBrowseMenu().setContent(this.getLoader());
		this.getBrowseMenu();
		this.browsing = true;
		this.showCurrentScreen();
		System.gc();
	}

	/**
	 * Created once per session with the browse menu as its canvas; resetSession drops it.
	 */
	private TextPager getLoader() {
		if (this.pageLoader == null) {
			this.pageLoader = new TextPager(this.getBrowseMenu(), this, "", this.engine.settings);
		}

		return this.pageLoader;
	}

	/**
	 * The encoding submenu hangs on item 3, and its picks arrive with browseMenuId.
	 */
	private ScreenCanvas getBrowseMenu() {
		if (this.browseMenu == null) {
			this.browseMenu = new ScreenCanvas(profileMenuItems, this);
			this.browseMenuId = this.browseMenu.pushMenu(3, encodingNames, this);
		}

		return this.browseMenu;
	}

	/**
	 * Ends text browsing completely: the pager, its menu and the template screens are dropped and
	 * the "shb" cache is cleared, so "Продолжить" has nothing to go back to afterwards.
	 */
	private void resetSession() {
		this.browsing = false;
		this.engine.closeText();
		this.engine.clearCache("shb");
		TextPager.pageCount = 0;
		this.pageLoader = null;
		this.browseMenu = null;
		this.templateForm = null;
		this.engine.bookmarks = null;
		this.templateList = null;
		this.templateDataField = null;
		this.templateNameField = null;
		System.gc();
	}

	/**
	 * Appends to both popups, so it expects the empty groups that applyEditor leaves behind. The
	 * preselected item is the one whose name equals the stored encoding or label, and item 0 when
	 * none does. Example: settings.encoding "UTF-8" selects index 1.
	 */
	private void fillEditorChoices() {
		String[] encodings = encodingNames;
		AppSettings settings = this.engine.settings;
		int selected = 0;

		for(int i = 0; i <= encodings.length - 1; ++i) {
			int index = this.getEncodingChoice().append(encodings[i], (Image)null);
			if (encodings[i].equals(settings.encoding)) {
				selected = index;
			}
		}

		this.getEncodingChoice().setSelectedIndex(selected, true);
		String[] fonts = editorModeNames;
		selected = 0;

		for(int i = 0; i <= fonts.length - 1; ++i) {
			int index = this.getFontChoice().append(fonts[i], (Image)null);
			if (fonts[i].equals(settings.label)) {
				selected = index;
			}
		}

		this.getFontChoice().setSelectedIndex(selected, true);
		this.getBackupChoice().setSelectedIndex(0, this.engine.settings.autoBackup);
		this.getBackupChoice().setSelectedIndex(1, this.engine.settings.largeInput);
		this.getBackupChoice().setSelectedIndex(2, this.engine.settings.openInOpera);
	}

	private Form getEditorForm() {
		if (this.editorForm == null) {
			this.editorForm = new Form("Текстовый Редактор", new Item[]{this.getEncodingChoice(), this.getFontChoice(), this.getBackupChoice()});
			this.editorForm.addCommand(this.getOkCommand2());
			this.editorForm.addCommand(this.getBackCommand());
			this.editorForm.setCommandListener(this);
		}

		return this.editorForm;
	}

	private ChoiceGroup getEncodingChoice() {
		if (this.encodingChoice == null) {
			this.encodingChoice = new ChoiceGroup("Кодировка", 4, new String[0], new Image[0]);
			this.encodingChoice.setSelectedFlags(new boolean[0]);
		}

		return this.encodingChoice;
	}

	private ChoiceGroup getFontChoice() {
		if (this.fontChoice == null) {
			this.fontChoice = new ChoiceGroup("Шрифт", 4, new String[0], new Image[0]);
			this.fontChoice.setSelectedFlags(new boolean[0]);
		}

		return this.fontChoice;
	}

	/**
	 * The screen is switched first, and the popup indexes are read after that; font index 2, for
	 * example, gives fontSizes[2], which is 16. A NumberFormatException from the engine shows an
	 * alert. The form and its three groups are dropped in every case.
	 */
	private void applyEditor(boolean cancelled) {
		this.showCurrentScreen();
		if (!cancelled) {
			String encoding = this.getEncodingChoice().getString(this.getEncodingChoice().getSelectedIndex());
			int fontSize = fontSizes[this.getFontChoice().getSelectedIndex()];
			String fontName = this.getFontChoice().getString(this.getFontChoice().getSelectedIndex());
			byte encodingIndex = (byte)this.getEncodingChoice().getSelectedIndex();

			try {
				boolean autoBackup = this.getBackupChoice().isSelected(0);
				boolean largeInput = this.getBackupChoice().isSelected(1);
				boolean openInOpera = this.getBackupChoice().isSelected(2);
				this.engine.applyEditorSettings(encoding, encodingIndex, autoBackup, largeInput, openInOpera, fontName, fontSize);
			} catch (NumberFormatException e) {
				this.showAlertText("Некорректное число");
			}
		}

		this.encodingChoice = null;
		this.fontChoice = null;
		this.editorForm = null;
		this.backupChoice = null;
	}

	public final void updateEditorBounds() {
		int start = this.getLoader().currentLineStart();
		int end = this.getLoader().currentLineEnd();
		if (this.maxEditorSize == 0) {
			try {
				// setMaxSize returns the size the box actually accepted, which can be below 1024;
				// if 1024 makes it throw, 500 is tried instead.
				this.maxEditorSize = this.getEditorBox().setMaxSize(1024);
			} catch (Exception e) {
				this.maxEditorSize = this.getEditorBox().setMaxSize(500);
			}
		}

		if (!this.engine.settings.largeInput) {
			// Without largeInput the range is 100 characters shorter than the box's capacity.
			// Example: capacity 1024 and a line start of 300 give an end of 1224.
			end = start + this.maxEditorSize - 100;
		}

		this.engine.stopLoading();
		this.engine.editRange(start, end);
	}

	/**
	 * Queues engine action 7 with the value.
	 */
	public final void askPosition(int value) {
		this.engine.postAction((byte)7, 0, value);
	}

	/**
	 * Copy and paste are removed and added again on every call, so paste disappears once the
	 * clipboard is empty and neither command is added twice.
	 */
	private TextBox getEditorBox() {
		if (this.editorBox == null) {
			this.editorBox = new TextBox("", "", 120, 0);
			this.editorBox.addCommand(this.getOkCommand2());
			this.editorBox.addCommand(PageWindow.cmdTemplates);
			this.editorBox.addCommand(this.getBackCommand());
			this.editorBox.setCommandListener(this);
		}

		if (PageWindow.clipboardEnabled) {
			this.editorBox.removeCommand(PageWindow.cmdCopy);
			this.editorBox.removeCommand(PageWindow.cmdPaste);
			this.editorBox.addCommand(PageWindow.cmdCopy);
			if (this.app.browser.clipboard.length() > 0) {
				this.editorBox.addCommand(PageWindow.cmdPaste);
			}
		}

		return this.editorBox;
	}

	/**
	 * When the request comes from a link, the new-template form is shown instead, filled with the
	 * link's file name and URL; the list is still prepared either way.
	 */
	public final void showScreen(int caret) {
		Displayable screen = this.showTemplates(caret);
		if (PageWindow.templateFromLink) {
			screen = this.getTemplateForm();
			this.getTemplateNameField().setString(this.app.extractFileName(this.app.url));
			this.getTemplateDataField().setString(this.app.url);
		}

		this.app.setScreen(screen);
	}

	/**
	 * Saves the caret for insertTemplateText, stops engine loading and refills the list before
	 * returning it with this class as its listener.
	 */
	private List showTemplates(int caret) {
		this.caretPos = caret;
		this.engine.stopLoading();
		this.getTemplateList();
		this.refreshTemplateList();
		this.getTemplateList().setCommandListener(this);
		return this.getTemplateList();
	}

	/**
	 * Type 3 is List.IMPLICIT, so choosing an item fires List.SELECT_COMMAND. The listener is set
	 * by the callers that show the list, not here.
	 */
	private List getTemplateList() {
		if (this.templateList == null) {
			this.newCommand = new Command("Новый", 4, 1);
			this.deleteCommand = new Command("Удалить", 2, 3);
			this.changeCommand = new Command("Изменить", 8, 4);
			this.templateList = new List("Шаблоны", 3);
			this.templateList.addCommand(this.getBackCommand());
			this.templateList.addCommand(this.newCommand);
			this.templateList.addCommand(this.deleteCommand);
			this.templateList.addCommand(this.changeCommand);
		}

		return this.templateList;
	}

	/**
	 * Rebuilds every item from engine.bookmarks, showing element 0 of each template as its label.
	 */
	private void refreshTemplateList() {
		if (this.templateList.size() > 0) {
			this.templateList.deleteAll();
		}

		for(int i = 0; i < this.engine.bookmarks.size(); ++i) {
			Object[] template = (Object[])((Object[])this.engine.bookmarks.elementAt(i));
			this.templateList.append((String)template[0], (Image)null);
		}

	}

	/**
	 * Browsing shows the text pager's menu; otherwise the main menu, which in bookmark or upload
	 * mode comes up with the short items.
	 */
	private void showCurrentScreen() {
		if (this.browsing) {
			this.app.setScreen(this.getBrowseMenu());
		} else {
			this.app.setScreen(this.getMainMenu());
		}
	}

	/**
	 * The session is built only while app.busy is set; otherwise this just shows the current
	 * screen.
	 */
	public final void initSession() {
		if (this.app.busy) {
			if (!this.initialized) {
				this.engine = null;
				this.mainMenu = null;
				this.progress = null;
				this.initialized = false;
				this.panels = new FileBrowser2[2];
				this.tabs = null;
				this.currentProfile = null;
				this.dialogResult = 0;
				this.returnToMain = false;
				this.fatalError = false;
				this.waitThread = null;
				this.mainMenuId = 0;
				this.fileMenuId = 1;
				// The engine comes first because applyTheme and the profile submenu read
				// engine.settings.
				this.engine = new FileBrowser(this);
				this.applyTheme();
				// This getMainMenu call creates the main menu and runs initMainMenus, which sets
				// every menu id.
				this.tabs = new TabPanel(this.getMainMenu());
				this.panels[0] = new FileBrowser2(this.tabs, this);
				this.panels[1] = new FileBrowser2(this.tabs, this);
				this.getMainMenu().content = this.tabs;
				this.tabs.addTab(this.panels[0]);
				this.tabs.addTab(this.panels[1]);
				if (PlatformDetector.hasFileApi()) {
					// Operation 6, the same one the "Телефон" item starts, runs even when no entry
					// is selected.
					this.startTransfer(6);
				} else {
					this.fatalError = true;
					this.showAlert("Устройство не поддерживает FileConnection API. Это необходимо для работы! Выхожу..", true);
				}
			}
		} else {
			this.showCurrentScreen();
		}

	}

	/**
	 * While browsing, every command comes from the browse menu. Its item 3 opens the encoding
	 * submenu, so item 3 itself does nothing here. Item 4 leaves browsing but keeps the pager, so
	 * "Продолжить" can return to it. Item 5 discards the pager. Items 0 and 2 return at once, so
	 * the menu's screen does not cover the text box their thread shows.
	 */
	public final void handleAction(int item, int menuId) {
		if (this.browsing) {
			if (menuId == this.browseMenuId) {
				System.gc();
				// The submenu item is the encoding index; it is stored before the text is saved.
				TextLoader.encoding = item;
				this.engine.saveText(this.tabs.selectedIndex, false, false);
			} else {
				switch (item) {
					case 0:
						this.updateEditorBounds();
						return;
					case 1:
						this.engine.saveText(this.tabs.selectedIndex, false, false);
						break;
					case 2:
						this.engine.saveText(this.tabs.selectedIndex, true, false);
						return;
					case 3:
					default:
						break;
					case 4:
						TextPager.pageCount = 0;
						this.browsing = false;
						break;
					case 5:
						this.resetSession();
				}

				this.showCurrentScreen();
			}
		} else if (menuId == this.mainMenuId) {
			// Items 0, 2, 3 and 4 carry submenus and do nothing here; items 1 and 6 return to the
			// browser.
			switch (item) {
				case 1:
					this.showMainScreen();
					break;
				case 5:
					// The fields are loaded from settings before the form is shown, so it opens
					// with the stored values.
					this.loadSettingFields();
					this.app.setScreen(this.getSettingsForm());
				case 2:
				case 3:
				case 4:
				default:
					break;
				case 6:
					this.showMainScreen();
			}
		} else if (menuId == this.utilsMenuId) {
			switch (item) {
				case 0:
					this.runAsync(0, false);
					break;
				case 1:
					this.runAsync(0, true);
					break;
				case 2:
					// Packs the whole selection of the active panel.
					this.engine.pack(this.panels[this.tabs.selectedIndex].getEntries(), this.tabs.selectedIndex);
					break;
				case 3:
					// unpackRequested and archiveShown are set only when the selected entry has flag 5 or 6.
					if (this.panels[this.tabs.selectedIndex].getSelectedEntry() != null && (this.panels[this.tabs.selectedIndex].getSelectedEntry().hasFlag((byte)5) || this.panels[this.tabs.selectedIndex].getSelectedEntry().hasFlag((byte)6))) {
						this.unpackRequested = true;
						this.panels[this.tabs.selectedIndex].archiveShown = true;
						this.openItem(false);
					}
					break;
				case 4:
					this.jadRequested = true;
					this.openSelectedJar();
					break;
				case 5:
					this.systemJavaRequested = true;
					this.openSelectedJar();
			}
		} else if (menuId == this.fileMenuId) {
			switch (item) {
				case 0:
					this.deleteOrMark(true);
					break;
				case 1:
					this.startTransfer(1);
					break;
				case 2:
					this.startTransfer(2);
					break;
				case 3:
					if (this.panels[this.tabs.selectedIndex].getSelectedEntry() != null) {
						this.runAsync(2, false);
					}
					break;
				case 4:
					this.startTransfer(7);
			}
		} else if (menuId == this.editMenuId) {
			// Items 0 and any unlisted item fall through to a copy-style transfer with move =
			// false. Item 3 moves only when the panel does not show an archive.
			boolean move = false;
			switch (item) {
				case 1:
					this.engine.copy(this.panels[this.tabs.selectedIndex].getEntries(), this.tabs.selectedIndex);
					return;
				case 2:
					this.runAsync(8, true);
					return;
				case 3:
					move = !this.panels[this.tabs.selectedIndex].archiveShown;
					break;
				case 4:
					if (this.panels[this.tabs.selectedIndex].getSelectedEntry() != null) {
						this.panels[this.tabs.selectedIndex].getSelectedEntry().selected = !this.panels[this.tabs.selectedIndex].getSelectedEntry().selected;
					}
					this.panels[this.tabs.selectedIndex].repaint();
					return;
				case 5:
					this.panels[this.tabs.selectedIndex].toggleSelectAll();
					this.panels[this.tabs.selectedIndex].repaint();
					return;
				default:
					break;
			}

			this.engine.transfer(this.tabs.selectedIndex, this.panels[this.tabs.selectedIndex].getEntries(), null, move);
		} else if (menuId == this.connectionMenuId) {
			switch (item) {
				case 0:
					// "Телефон" starts operation 6, which needs no selected entry.
					this.startTransfer(6);
					break;
				case 1:
				default:
					break;
				case 2:
					// Disconnecting clears the ftp cache and serverName before operation 5 runs.
					this.engine.clearCache("ftp");
					this.serverName = null;
					this.startTransfer(5);
			}
		} else if (menuId == this.profileListId) {
			this.loadProfileFields(item);
			// Example: with two stored profiles, item 2 loads settings item 1 and
			// selectedProfileIndex becomes 1; item 0 starts a new profile and gives -1.
			this.selectedProfileIndex = --item;
			this.app.setScreen(this.getConnectionForm());
		} else if (menuId == this.startMenuId) {
			switch (item) {
				case 0:
				default:
					break;
				case 1:
					// "Создать" passes no name and empty text to createFile.
					this.uploadData(false, (String)null, "".toCharArray());
					break;
				case 2:
					// Continues only if resetSession has not dropped the browse menu; item 4 of
					// the browse menu keeps it.
					if (this.browseMenu != null) {
						this.browsing = true;
						this.showCurrentScreen();
					}
					break;
				case 3:
					this.fillEditorChoices();
					// fillEditorChoices has filled the popups before the form is shown.
					this.app.setScreen(this.getEditorForm());
			}
		} else if (menuId == this.encodingMenuId) {
			// The encoding index is stored for the open that follows.
			lastMenuAction = item;
			this.openItem(false);
		} else if (menuId == 10) {
			// The mode is cleared first, so the initMainMenus below restores the full menu.
			this.app.bookmarkMode = false;
			switch (item) {
				case 0:
					lastMenuAction = 1;
					// The browser's bookmarks are written, replacing any file of that name; an
					// empty list makes buildBookmarksHtml return null.
					this.uploadData(true, "bookmarks.htm", buildBookmarksHtml(PageWindow.bookmarks));
					break;
				case 1:
					lastMenuAction = 1;
					this.openItem(true);
					break;
				case 2:
					this.showMainScreen();
			}

			this.initMainMenus();
		} else if (menuId == 11) {
			this.app.uploadMode = false;
			if (item == 0) {
				// The selected entry's URL goes into the page control whose index nextField
				// returns, as both its label and its value, and that index is kept in
				// pendingLinkIndex.
				PageWindow.fileFieldPending = true;
				FileEntry entry;
				if ((entry = this.panels[this.tabs.selectedIndex].getSelectedEntry()) != null) {
					PageWindow view = PageWindow.appHost.pagePanel;
					PageWindow.pendingLinkIndex = (short)view.nextField(view.cellWidth);
					BrowserItem field;
					(field = view.currentPage.controls[PageWindow.pendingLinkIndex]).label = entry.url;
					field.label = field.value = entry.url;
				}
			}

			this.initMainMenus();
			this.showMainScreen();
		}

	}

	/**
	 * Writes each bookmark, an Object[] of url, title, icon, Byte type and extra, as a DT line.
	 * Folders (type 4) get the URL "op:bkmfolder" and no icon. Each non-folder raises iconIndex,
	 * and its image is named after that count only if it has an icon. Example: folder, link with
	 * icon, link without icon give src "", "1.png" and "".
	 */
	private static char[] buildBookmarksHtml(Vector bookmarks) {
		if (bookmarks != null && !bookmarks.isEmpty()) {
			int count = bookmarks.size();
			StringBuffer html;
			(html = new StringBuffer()).append("<!DOCTYPE NETSCAPE-Bookmark-file-1>\n<TITLE>Bookmarks</TITLE>\n<H1>Bookmarks</H1>\n<DL><p>\n");
			int iconIndex = 0;

			for(int i = 0; i < count; ++i) {
				Object[] bookmark = (Object[])((Object[])bookmarks.elementAt(i));
				String url = PageWindow.normalizeUrl((String)bookmark[0]);
				String title = (String)bookmark[1];
				byte[] icon;
				if ((icon = (byte[])((byte[])bookmark[2])) == null || icon.length <= 0) {
					icon = null;
				}

				Byte type;
				if ((type = (Byte)bookmark[3]).byteValue() == 4) {
					url = "op:bkmfolder";
				}

				String extra = (String)bookmark[4];
				html.append("<DT><img src=\"");
				if (type.byteValue() != 4) {
					++iconIndex;
					if (icon != null) {
						html.append(iconIndex).append(".png");
					}
				}

				// The PARAM's VALUE holds type and extra joined by ':', which importBookmarks
				// splits again.
				html.append('"').append(" alt=\"\" width=\"12\" height=\"12\" /><A HREF=\"").append(url).append("\" a>").append(title).append("</A>").append("<PARAM NAME=\"fav\" VALUE=\"").append(type).append(':').append(extra).append("\">").append('\n');
			}

			html.append("</DL>");
			return html.toString().toCharArray();
		} else {
			return null;
		}
	}

	/**
	 * Adds the bookmarks of a file that buildBookmarksHtml wrote: each link with its title, and the
	 * type and extra of the PARAM after it. Reading stops at the first part in another form. Then
	 * the browser shows its bookmarks.
	 */
	public final void importBookmarks(char[] text) {
		String html = new String(text);
		try {
			for(int at = 0; (at = html.indexOf("HREF=\"", at) + 6) > 5; ) {
				int end = html.indexOf('"', at);
				int title = html.indexOf('>', end) + 1;
				int type = html.indexOf("VALUE=\"", title) + 7;
				int extra = html.indexOf(':', type) + 1;
				PageWindow.addBookmark(new Object[]{html.substring(at, end), html.substring(title, html.indexOf("</A>", title)), null, new Byte(Byte.parseByte(html.substring(type, extra - 1))), html.substring(extra, html.indexOf('"', extra))}, false);
			}
		} catch (Exception e) {
		}

		PageWindow.saveBookmarks();
		this.showMainScreen();
		this.app.browser.showBookmarks();
	}

	/**
	 * Every operation except 6 needs a selected entry and is skipped without one.
	 */
	public final void startTransfer(int operation) {
		FileEntry entry;
		if ((entry = this.panels[this.tabs.selectedIndex].getSelectedEntry()) != null || operation == 6) {
			this.engine.runOperation(entry, null, this.tabs.selectedIndex, operation);
		}

	}

	/**
	 * Runs on a runAsync thread because showConfirm blocks. The directory is taken from the first
	 * selected entry, and a slash is added for panels in pathMode below "/". Launching outside the
	 * browser ends the MIDlet after platformRequest returns.
	 */
	private void launchApp(boolean inBrowser) {
		// Example: a pathMode panel with directory "/pub" and selected "app.jar" gives
		// "/pub/app.jar", launched in the browser as serverName followed by that path. A
		// ConnectionNotFoundException from platformRequest asks for a server name only on pathMode
		// panels and is silent otherwise.
		FileEntry[] selection;
		if ((selection = this.panels[this.tabs.selectedIndex].getEntries()) != null && selection.length > 0) {
			try {
				String directory = selection[0].url;
				if (this.panels[this.tabs.selectedIndex].pathMode && directory.length() > 1) {
					directory = directory + "/";
				}

				String path = directory + this.panels[this.tabs.selectedIndex].getSelectedEntry().url;
				if (this.showConfirm("Запустить\n" + path) == 1) {
					String target;
					if (!inBrowser) {
						target = "javaexec:" + path;
					} else if (this.panels[this.tabs.selectedIndex].pathMode) {
						// The server name of the profile last connected, as "Открывать в Опера".
						target = this.serverName + path;
					} else {
						// The folder is the file system's path, which starts with '/' ("/0:/dir/").
						target = "file://" + path;
					}

					((MIDlet)this.app.browser.host).platformRequest(target);
					if (!inBrowser) {
						// The MIDlet is destroyed only after a launch outside the browser.
						this.app.browser.host.destroyApp(true);
						((MIDlet)this.app.browser.host).notifyDestroyed();
					}
				}
			} catch (ConnectionNotFoundException e) {
				if (this.panels[this.tabs.selectedIndex].pathMode) {
					this.showConfirm("Укажите имя сервера в профиле!");
				}
			}

		}
	}

	/**
	 * The main screen is restored first, then currentPath is opened in the browser.
	 */
	public final void openInBrowser() {
		this.showMainScreen();
		this.app.browser.showStatus(PageWindow.appName);
		this.app.browser.navigate(this.currentPath, "", null);
	}

	/**
	 * Hands the active panel's path to the browser as its prefix, then returns to the page.
	 * Bookmarks are saved before they are dropped, the ftp cache is cleared, and both modes and
	 * template flags are reset.
	 */
	public final void showMainScreen() {
		BrowserController.prefix = this.panels[this.tabs.selectedIndex].getCurrentPath();
		if (!this.app.ready) {
			this.app.browser.initialize();
		}

		if (this.app.multiple || PageWindow.refreshTitle) {
			this.app.browser.showStatus(BrowserScreen.lookupString(333));
			this.app.multiple = false;
		}

		if (PageWindow.panelMode && PageWindow.panelPending) {
			PageWindow.panelPending = false;
			this.app.browser.view.setPanelVisible(false);
		}

		this.engine.saveBookmarks();
		this.engine.clearCache("ftp");
		this.app.currentScreen = null;
		this.engine.bookmarks = null;
		this.app.bookmarkMode = false;
		this.app.uploadMode = false;
		PageWindow.templateFromLink = false;
		PageWindow.templateMode = false;
		// The page comes back in its screen mode, which a text field's box may have left.
		this.app.browser.setFullScreenMode(PageWindow.fullScreenEnabled);
		this.app.setScreen(this.app.browser);
		System.gc();
	}

	/**
	 * Passes the current task context, whose bar is on the visible canvas.
	 */
	public final void cancelTask() {
		this.engine.cancelTask(this.getProgress());
	}

	/**
	 * A single TaskContext is reused, and only its bar is swapped to the visible canvas.
	 */
	private TaskContext getProgress() {
		ProgressBar bar = (this.browsing ? this.getBrowseMenu() : this.getMainMenu()).progress;
		if (this.progress == null) {
			this.progress = new TaskContext(bar);
		} else {
			this.progress.bar = bar;
		}

		return this.progress;
	}

	/**
	 * Hands the profile back to the engine with false, then rebuilds the submenu so new or renamed
	 * profiles show up.
	 */
	private void releaseProfile() {
		if (this.currentProfile != null) {
			this.engine.updateProfile(this.currentProfile, false);
		}

		this.rebuildProfileList();
	}

	/**
	 * readProfileFields writes the form into currentProfile. The submenu is rebuilt after
	 * connecting so new names appear.
	 */
	private void saveProfileEdits() {
		this.readProfileFields();
		this.engine.connect(this.currentProfile, this.tabs.selectedIndex);
		this.releaseProfile();
		// serverName is copied before currentProfile is cleared; launchApp uses it for in-browser
		// targets.
		this.serverName = this.currentProfile.serverName;
		this.currentProfile = null;
	}

	/**
	 * The fields go into the profile being edited (loadProfileFields), so a stored profile takes the
	 * edit. If the port text is not a number, port keeps its value.
	 */
	private void readProfileFields() {
		this.currentProfile.name = this.getNameField().getString();
		this.currentProfile.address = this.getFtpAddressField().getString();
		this.currentProfile.user = this.getUserField().getString();
		this.currentProfile.password = this.getPasswordField().getString();
		this.currentProfile.serverName = this.getServerNameField().getString();

		try {
			// A port field holds at most two digits, and an empty field throws here and leaves the
			// port unchanged.
			this.currentProfile.port = Integer.parseInt(this.getPortField().getString());
		} catch (NumberFormatException e) {
		}

		this.currentProfile.anonymous = this.getAnonymousChoice().isSelected(0);
	}

	/**
	 * Copies the checkboxes and fields into engine.settings, applies them, then redraws the colors
	 * and drops the form so that it is rebuilt from settings next time.
	 */
	private void saveSettings() {
		AppSettings settings;
		(settings = this.engine.settings).passiveMode = this.getEditorOptionsChoice().isSelected(0);
		settings.showHidden = this.getEditorOptionsChoice().isSelected(1);
		settings.chmodAsNumber = this.getEditorOptionsChoice().isSelected(2);
		settings.negative = this.getEditorOptionsChoice().isSelected(3);
		settings.anonymousPassword = this.getAnonLoginField().getString();

		try {
			// A non-numeric value keeps the previous size. Two digits at most means 0..99, which
			// always fits the byte cast.
			settings.cacheSize = (byte)Integer.parseInt(this.getCacheSizeField().getString());
		} catch (NumberFormatException e) {
		}

		this.engine.applySettings(settings);
		this.applyTheme();
		this.cacheSizeField = null;
		this.editorOptionsChoice = null;
		this.anonLoginField = null;
		this.settingsForm = null;
	}

	/**
	 * Chooses between two fixed palettes by settings.negative, which is the fourth settings
	 * checkbox. The result is published through the static color fields.
	 */
	private final void applyTheme() {
		int text;
		int background;
		int highlight;
		int selection;
		int selectionText;
		// The negative palette draws white (0xFFFFFF) text on black, and the other one black text
		// on white.
		if (this.engine.settings.negative) {
			text = 16777215;
			background = 0;
			highlight = 11791570;
			selection = 0;
			selectionText = 0;
		} else {
			text = 0;
			background = 16777215;
			highlight = 2631830;
			selection = 15395562;
			selectionText = -1;
		}

		textColor = text;
		backgroundColor = background;
		highlightColor = highlight;
		selectionColor = selection;
		selectionTextColor = selectionText;
	}

	/**
	 * Item 0 makes a new ServerSettings; any other item edits stored profile index-1 in place.
	 */
	private void loadProfileFields(int index) {
		if (index == 0) {
			this.currentProfile = new ServerSettings();
		} else {
			this.currentProfile = this.engine.settings.getItem(index - 1);
		}

		this.getNameField().setString(this.currentProfile.name);
		this.getFtpAddressField().setString(this.currentProfile.address);
		this.getUserField().setString(this.currentProfile.user);
		this.getPasswordField().setString(this.currentProfile.password);
		this.getServerNameField().setString(this.currentProfile.serverName);

		try {
			// A port longer than two digits, such as 2121, is too long for the field; setString
			// then throws and the field keeps its earlier text.
			this.getPortField().setString(String.valueOf(this.currentProfile.port));
		} catch (Exception e) {
		}

		this.getAnonymousChoice().setSelectedIndex(0, this.currentProfile.anonymous);
	}

	private void loadSettingFields() {
		AppSettings settings = this.engine.settings;
		this.getAnonLoginField().setString(settings.anonymousPassword);
		this.getEditorOptionsChoice().setSelectedIndex(0, settings.passiveMode);
		this.getEditorOptionsChoice().setSelectedIndex(1, settings.showHidden);
		this.getEditorOptionsChoice().setSelectedIndex(2, settings.chmodAsNumber);
		this.getEditorOptionsChoice().setSelectedIndex(3, settings.negative);
		this.getCacheSizeField().setString(String.valueOf(settings.cacheSize));
	}

	public final void setPanelEntries(int index, FileEntry[] entries, String path) {
		this.panels[index].setEntries(entries, path);
	}

	/**
	 * A null panel opens on panel 0 with the showHidden setting; a known panel opens on its own
	 * index with false.
	 */
	public final void openPanelPath(String path, FileBrowser2 panel) {
		if (panel == null) {
			this.engine.openPath(0, path, this.engine.settings.showHidden);
		} else if (panel == this.panels[0]) {
			this.engine.openPath(0, path, false);
		} else {
			this.engine.openPath(1, path, false);
		}
	}

	/**
	 * Any panel other than panels[0] counts as panel 1.
	 */
	public final void goBack(FileBrowser2 panel) {
		if (panel == this.panels[0]) {
			this.engine.navigateBack(0);
		} else {
			this.engine.navigateBack(1);
		}
	}

	/**
	 * With delete, the whole selection is deleted and null is returned. Otherwise the selected
	 * entry must be non-null; it is marked selected and returned.
	 */
	public final FileEntry deleteOrMark(boolean delete) {
		FileEntry entry;
		if (delete) {
			FileEntry[] selection = this.panels[this.tabs.selectedIndex].getEntries();
			this.engine.delete(selection, this.tabs.selectedIndex);
			entry = null;
		} else {
			(entry = this.panels[this.tabs.selectedIndex].getSelectedEntry()).selected = true;
		}

		return entry;
	}

	/**
	 * The flag is stored for the alert's OK handler, which then picks the screen to return to.
	 */
	private void showAlert(String message, boolean returnToMain) {
		this.returnToMain = returnToMain;
		this.getErrorAlert().setString(message);
		this.app.setScreen(this.getErrorAlert());
	}

	public final void showAlertText(String message) {
		this.showAlert(message, false);
	}

	private void showProperties(String text) {
		this.getInfoItem().setText(text);
		this.app.setScreen(this.getPropertiesForm());
	}

	public final TaskContext prepareProgress(boolean active) {
		TaskContext context;
		(context = this.getProgress()).prepare(active);
		return context;
	}

	/**
	 * Units step at 1024 bytes, 1,024,000 and 1,024,000,000. Examples: 500 gives "500 Bytes", 1536
	 * gives "1.5 Kb", and 2,500,000 gives 2.44140625, shown as "2.44 Mb".
	 */
	public static String formatSize(long bytes) {
		String unit = " Bytes";
		double value = (double)bytes;
		if (bytes >= 1024000000L) {
			unit = " Gb";
			value = (double)bytes / 1.024E9D;
		} else if (bytes >= 1024000L) {
			unit = " Mb";
			value = (double)bytes / 1024000.0D;
		} else if (bytes >= 1024L) {
			unit = " Kb";
			value = (double)bytes / 1024.0D;
		}

		int dot;
		String text;
		if (!unit.equals(" Bytes")) {
			// Cuts the decimal text to two places without rounding, so 999.999 Kb shows as "999.99
			// Kb".
			if ((dot = (text = String.valueOf(value)).indexOf('.')) != -1 && dot + 3 < text.length()) {
				text = text.substring(0, dot + 3);
			}
		} else {
			text = String.valueOf(bytes);
		}

		text = text + unit;
		return text;
	}

	private ChoiceGroup getPermissionsChoice() {
		if (this.permissionsChoice == null) {
			this.permissionsChoice = new ChoiceGroup("", 2, new String[]{"Скрытый", "Только чтение"}, new Image[]{null, null});
			this.permissionsChoice.setSelectedFlags(new boolean[]{false, false});
		}

		return this.permissionsChoice;
	}

	/**
	 * "Скрытый" matches flag 2, and flag 1 is the opposite of "Только чтение". Example: an entry
	 * with flag 1 set gets "Только чтение" ticked, so flag 1 is cleared and written. If nothing
	 * changed, nothing is written. On failure the flags stay changed in memory and the message is
	 * shown.
	 */
	private void savePermissions(boolean apply) {
		if (apply && (this.selectedEntry.hasFlag((byte)2) != this.getPermissionsChoice().isSelected(0) || this.selectedEntry.hasFlag((byte)1) != !this.getPermissionsChoice().isSelected(1))) {
			this.selectedEntry.setFlag((byte)2, this.getPermissionsChoice().isSelected(0));
			this.selectedEntry.setFlag((byte)1, !this.getPermissionsChoice().isSelected(1));

			try {
				this.engine.writeAttributes(this.selectedEntry, this.tabs.selectedIndex);
			} catch (Exception e) {
				this.showAlertText(e.getMessage());
				e.printStackTrace();
			}
		}

	}

	/**
	 * Runs on a runAsync thread and shows nothing when getEntryInfo returns null. Archive members
	 * (index other than -1) take their size from the archive, and free space is left out when it
	 * is -1. pathMode panels list owner, group and formatted permissions; other panels preset the
	 * two checkboxes instead.
	 */
	private void showFileInfo() {
		FileEntry entry;
		if ((entry = this.engine.getEntryInfo(this.panels[this.tabs.selectedIndex].getSelectedEntry(), this.tabs.selectedIndex)) == null) {
			return;
		}

		long freeSpace = this.engine.getFreeSpace(this.tabs.selectedIndex);
		this.selectedEntry = entry;
		StringBuffer info;
		(info = new StringBuffer()).append("Имя: ").append(entry.url).append("\nТип: ").append(entry.isFolder() ? "Папка" : "Файл").append("\nДата: ").append(entry.summary).append("\nРазмер: ").append(formatSize(entry.index == -1 ? entry.size : FileBrowser.getEditorSession(this.engine).archive.getEntrySize(entry.index)));
		if (freeSpace != -1L) {
			info.append("\nДоступно: ").append(formatSize(freeSpace));
		}

		if (this.panels[this.tabs.selectedIndex].pathMode) {
			if (entry.path.length() != 0) {
				info.append("\nВладелец: ").append(entry.path);
			}

			if (entry.label.length() != 0) {
				info.append("\nГруппа: ").append(entry.label);
			}

			if (entry.name.length() != 0) {
				entry.name = this.engine.formatPermissions(entry.name, false);
				info.append("\nРазрешения: ").append(entry.name);
			}
		} else {
			this.getPermissionsChoice().setSelectedIndex(0, entry.hasFlag((byte)2));
			this.getPermissionsChoice().setSelectedIndex(1, !entry.hasFlag((byte)1));
		}

		this.showProperties(info.toString());
	}

	/**
	 * Blocks until OK or cancel, then returns 1 or 2 after restoring the current menu screen and a
	 * 100 ms pause.
	 */
	public final byte showConfirm(String message) {
		this.getConfirmAlert().setString(message);
		this.app.setScreen(this.getConfirmAlert());
		this.waitForNotify();
		this.showCurrentScreen();

		try {
			Thread.sleep(100L);
		} catch (InterruptedException e) {
		}

		return this.dialogResult;
	}

	/**
	 * Returns the edited text only for OK. Back and cancel give null. The template command is
	 * offered only when templates are allowed.
	 */
	public final String promptText(String title, String text, boolean allowTemplates) {
		// The template command is added or removed each time because the same box serves every
		// prompt.
		if (!allowTemplates) {
			this.getEditorBox().removeCommand(PageWindow.cmdTemplates);
		} else {
			this.getEditorBox().addCommand(PageWindow.cmdTemplates);
		}

		this.getEditorBox().setTitle(title);
		this.getEditorBox().setString(text);
		this.app.setScreen(this.getEditorBox());
		this.waitForNotify();
		this.showCurrentScreen();
		return this.dialogResult == 1 ? this.getEditorBox().getString() : null;
	}

	/**
	 * Refreshes on a new thread through runAsync case 1.
	 */
	public final void startRefresh() {
		this.runAsync(1, false);
	}

	/**
	 * Starts a new thread for each call; actions 0 to 3 and 8 do work, and any other value ends
	 * the thread at once. The flag means in-browser for 0 and apply for 3.
	 */
	private void runAsync(final int operation, final boolean option) {
		(new Thread() {
			private final int action = operation;
			private final boolean flag = option;

			public final void run() {
				switch (this.action) {
					case 0:
						ConnectionController.launchAppOf(ConnectionController.this, this.flag);
						break;
					case 1:
						ConnectionController.this.engine.refreshCurrent();
						break;
					case 2:
						ConnectionController.showFileInfoOf(ConnectionController.this);
						break;
					case 3:
						ConnectionController.savePermissionsOf(ConnectionController.this, this.flag);
						break;
					case 4:
					case 5:
					case 6:
					case 7:
					default:
						break;
					case 8:
						ConnectionController.this.engine.paste(ConnectionController.this.tabs.selectedIndex);
				}

			}
		}).start();
	}

	// Blocks the calling thread until a dialog command calls notifyWaiter().
	private void waitForNotify() {
		// The caller's own Thread object is the monitor, so notifyWaiter must lock the same
		// object; an interrupt also ends the wait, with dialogResult unchanged.
		try {
			this.waitThread = Thread.currentThread();
			synchronized(this.waitThread) {
				this.waitThread.wait();
			}
		} catch (InterruptedException e) {
		}

		this.waitThread = null;
	}

	/**
	 * Expects a thread to be parked in waitForNotify; with waitThread null the synchronized
	 * statement throws NullPointerException.
	 */
	private void notifyWaiter() {
		synchronized(this.waitThread) {
			this.waitThread.notify();
		}
	}

	/**
	 * Runs operation 8 on a list of entries with no single entry.
	 */
	public final void downloadEntries(FileEntry[] entries) {
		this.engine.runOperation(null, entries, this.tabs.selectedIndex, 8);
	}

	/**
	 * Before opening the selected entry, stores 1.4 times its size in PageWindow.counterG; a
	 * 1000-byte file gives 1400.
	 */
	public final DataInputStream openStream() {
		FileEntry entry = this.panels[this.tabs.selectedIndex].getSelectedEntry();
		FileSystem fileSystem = FileBrowser.getFileSystems(this.engine)[this.tabs.selectedIndex];
		PageWindow.counterG = (int)((int)fileSystem.resolveChild(entry, null).size * 1.4D);
		return fileSystem.openInput(entry, true);
	}

	/**
	 * Static entry points through which runAsync's thread calls the private methods.
	 */
	public static void launchAppOf(ConnectionController controller, boolean inBrowser) {
		controller.launchApp(inBrowser);
	}

	public static void showFileInfoOf(ConnectionController controller) {
		controller.showFileInfo();
	}

	public static void savePermissionsOf(ConnectionController controller, boolean apply) {
		controller.savePermissions(apply);
	}

	static {
		// The font labels come from BrowserScreen.lookupString, three in number to match the three
		// sizes in fontSizes.
		editorModeNames = new String[]{BrowserScreen.lookupString(117), BrowserScreen.lookupString(118), BrowserScreen.lookupString(119)};
		fontSizes = new int[]{8, 0, 16};
		dialogMode = 0;
		lastMenuAction = -1;
	}
}
