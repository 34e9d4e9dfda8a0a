package com.mirevik.dior.espritdiorseoul;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Classe qui gère les informations des points et du point en cours (écrans, légendes, etc.)
 */
public class ABMPointInformation {

	// Shared Instance
	public static ABMPointInformation sharedInstance;
	public static boolean dataLoaded = false;

	private ArrayList<PointInformation> points = new ArrayList<PointInformation>();
	PointInformation currentPoint = null;
    private Context context;
    int currentPointId;

	/**
	 * Constructeur
	 */
	public ABMPointInformation(Context _context) {
		this.context = _context;
		sharedInstance = this;
        currentPointId = 0;
	}

	public boolean isPackageDownloaded(File dirPath){
		String ext = context.getString(R.string.langExtension);
		String fileName = String.format("points%s.xml", ext);
		return ABMUtils.fileExists(dirPath+"/"+fileName);
	}
	
	protected void loadFromLangPackage(File dirPath){
		String ext = context.getString(R.string.langExtension);
		String fileName = String.format("points%s.xml", ext);
		loadData(dirPath+"/"+fileName);
	}
	
	protected boolean loadData(String filePath) {
		if (dataLoaded){
			return true;
		}

		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(new File(filePath));

			doc.getDocumentElement().normalize();

			System.out.println("Root element :" + doc.getDocumentElement().getNodeName());

			NodeList nList = doc.getElementsByTagName("point");

			System.out.println("----------------------------");
			System.out.println(nList.getLength() + " points dans le XML");

			for (int pointIndex = 0; pointIndex < nList.getLength(); pointIndex++) {

				Node nNode = nList.item(pointIndex);

				if (nNode.getNodeType() == Node.ELEMENT_NODE) {
					Element eElement = (Element) nNode;

					PointInformation point = new PointInformation();
					point.id = Integer.parseInt(eElement.getAttribute("id"));
					point.name = eElement.getAttribute("name");
					point.theme = eElement.getAttribute("theme");
					point.thumbnail = eElement.getAttribute("thumbnail");
					point.legend = eElement.getElementsByTagName("legend").item(0).getTextContent();
					point.audioFile = eElement.getElementsByTagName("audio").item(0).getTextContent();

					point.screens = new ArrayList<Screen>();

					NodeList nScreens = eElement.getElementsByTagName("screen");

					for (int screenId = 0; screenId < nScreens.getLength(); screenId++) {
						Screen screen = new Screen();

						Node nNodeScreen = nScreens.item(screenId);

						if (nNodeScreen.getNodeType() == Node.ELEMENT_NODE) {
							Element eScreen = (Element) nNodeScreen;

							screen.type = eScreen.getAttribute("type");

							screen.content = eScreen.getElementsByTagName("content").item(0).getTextContent();

							if (screen.type.equals("video")) {
								NodeList nPreview = eScreen.getElementsByTagName("preview");
								if (nPreview.getLength() == 0)
									screen.preview = ""; // The preview is optional, empty when there is no preview
								else
									screen.preview = nPreview.item(0).getTextContent();

							}

							screen.detail = eScreen.getElementsByTagName("detail").item(0).getTextContent();

							NodeList nCanShare = eScreen.getElementsByTagName("canshare");

							if (nCanShare.getLength() == 0)
								screen.canshare = false;
							else
								screen.canshare = nCanShare.item(0).getTextContent().equals("true");

							if (screen.canshare)
								screen.detailsocial = eScreen.getElementsByTagName("detailsocial").item(0).getTextContent();

							point.screens.add(screen);
						}
					}
					points.add(point);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			points.clear(); // no half-read package: a later load starts from none
			return false;
		}

		dataLoaded = true;
		return true;
	}

	/**
	 * Récupérer le nombre de points
	 */
	public int numberOfPoints() {
		return points != null ? points.size() : 0;
	}

    /**
     * Retourne l'id du point courant
     */
    public int getCurrentPointId() {
        return currentPointId;
    }

	/**
	 * Retourne le point demandé (ids à partir de 1)
	 */
	public PointInformation getPoint(int pointId) {
		return points != null && pointId > 0 ? (pointId == currentPointId ? currentPoint : points.get(pointId - 1)) : null;
	}

    /**
     * Retourne le point courant
     */
    public PointInformation getCurrentPoint() {
        return currentPoint;
    }

    /**
     * Retourne le nom du point courant
     */
    public String getCurrentPointName() {
        return currentPoint != null ? currentPoint.name : "";
    }

    /**
     * Retrieve the theme of the current point
     */
    public String getCurrentPointTheme() {
        return currentPoint != null ? currentPoint.theme : "";
    }

    /**
     * Retourne la légende du point sélectioné
     */
    public String getCurrentPointLegende() {
        return currentPoint != null ? currentPoint.legend : "";
    }

    /**
     * Retourne le fichier Audio du point courant
     */
    public String getCurrentPointAudio() {
        return currentPoint != null ? currentPoint.audioFile : "";
    }

    /**
     * Retourne la miniature du point courant
     */
    public String getCurrentPointThumbnail() {
        return currentPoint != null ? currentPoint.thumbnail : "";
    }


    /**
     * Selectionner le point courant
	 */
	public void setCurrentPoint(int pointId) {
        currentPoint = getPoint(pointId);
        currentPointId = pointId;
	}

    /**
     * Récupérer le texte de la légende du point
     */
    public String getLegende(int pointId) {
        PointInformation point = getPoint(pointId);
        return point != null ? point.legend : "";
    }

    /**
     * Récupérer la thumbail du point
     */
    public String getThumbnail(int pointId) {
        PointInformation point = getPoint(pointId);
        return point != null ? point.thumbnail : "";
    }

    /**
     * Récupérer le nombre d'écrans du point courant
     */
    public int numberOfScreens() {
        ArrayList<Screen> screens = getScreens();
        return screens != null ? screens.size() : 0;
    }

    /**
     * Récupérer le nombre d'écrans du point
     */
    public int numberOfScreens(int pointId) {
        ArrayList<Screen> screens = pointId == currentPointId ? getScreens() : getScreensOfPoint(pointId);

        return screens != null ? screens.size() : 0;
    }

    /**
     * Retourne la liste des écran du point courant
     */
    public ArrayList<Screen> getScreens() { return currentPoint.screens; }

    /**
     * Retrieve the screens of the given point
	 */
	public ArrayList<Screen> getScreensOfPoint(int pointId) {
		return pointId == currentPointId ? getScreens() : getPoint(pointId).screens;
	}

    /**
     * Retourne l'écran demandé dans la liste en paramètre
     */
    public Screen getScreen(int screenId, ArrayList<Screen> screens) {
        return screens != null && screenId < screens.size() && screenId >= 0 ? screens.get(screenId) : null;
    }

    /**
     * Retourne l'écran sélectionné pour le point courant
     */
    public Screen getScreen(int screenId) {
        return getScreen(screenId, getScreens());
    }

    /**
     * Retourne l'écran demandé pour le point demandé
     */
    public Screen getScreenOfPoint(int pointId, int screenId) {
        return getScreen(screenId, getScreensOfPoint(pointId));
    }

    /**
     * Retourne le contenu de l'écran sélectionné dans le point courant
     */
    public String getContentInScreen(int screenId) {
		return getScreen(screenId).content;
	}

    /**
     * Retourne le chemin de la miniature du screen demandé pour le point courant
     */
    public String getPreviewInScreen(int screenId) {
        return getScreen(screenId).preview;
    }

    /**
     * Retourne le chemin du contenu de l'écran du point demandé
     */
    public String getContent(int pointId, int screenId) {
        return getScreenOfPoint(pointId, screenId).content;
    }

    /**
     * Retourne le chemin de la miniature de l'écran du point demandé
     */
    public String getPreview(int pointId, int screenId) {
        return getScreenOfPoint(pointId, screenId).preview;
    }

    /**
     * Retourne le détail de l'écran
     */
	public String getScreenDetail(int screenId) {
		return getScreen(screenId).detail;
	}

    /**
     * Checks if we should display the social network button
     */
    public boolean canShare(int screenId) {
        return getScreen(screenId).canshare;
    }

    /**
     * Returns the social sharing detail of the screen
     */
    public String detailSocial(int screenId) {
        return getScreen(screenId).detailsocial;
    }


	class PointInformation {
		public int id;
		public String name;
		public String theme;
		public String audioFile;
		public String legend;
		public String thumbnail;
		public ArrayList<Screen> screens;
	}

	class Screen {
		public String content;
		public String detail;
		public String type;
		public String preview;
		public boolean canshare;
		public String detailsocial;
	}

}
