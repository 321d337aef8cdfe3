/*
 * Paints one image stretched to fill the panel's current size. Its preferred size is the image's
 * own pixel size.
 */
package velox.bookmap;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class ImagePanel extends JPanel{

        private Image image;

        public ImagePanel(ImageIcon icon){
                this(icon.getImage());
        }
        public ImagePanel(Image image){
                super();
                this.image = image;
                int imgWidth = image.getWidth(null);
                int imgHeight = image.getHeight(null);
                // Width and height are -1 while the image is still loading. In that case no
                // preferred size is set and the layout's default applies.
                if(imgWidth!=-1&&imgHeight!=-1){
                        this.setPreferredSize(new Dimension(imgWidth, imgHeight));
                }
        }

        @Override
        public void paintComponent(Graphics g){      
                g.drawImage(image, 0, 0, this.getWidth(), this.getHeight(), null);
        }
        
}
